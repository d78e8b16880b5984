/*
 * Manages the cluster's users, roles, privileges and backend resource tags by running SQL on a
 * connection that JdbcOpProxy opens for the user key of the current token. Most operations call
 * checkAdmin first, which switches to the internal catalog and rejects callers without admin
 * privilege. Reads parse rows of SHOW ALL GRANTS and SHOW ROLES: identity splits the user
 * identity, privilegeEntries and privilegeNames parse the privilege columns, and
 * toPrivilegeResponse assembles the structured response, moving view grants out of the table
 * grants. Writes build statement text and pass names as parameters through execute. Comment
 * changes run only after the connection's statements have succeeded, so a failed statement leaves
 * stored comments as they were.
 */
package com.evratia.cloud.studio.server.impl;

import static com.evratia.cloud.studio.common.sqls.SqlHelper.quoteName;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.api.user.privilege.CatalogKey;
import com.evratia.cloud.studio.api.user.privilege.CatalogPrivilege;
import com.evratia.cloud.studio.api.user.privilege.ClusterPrivilege;
import com.evratia.cloud.studio.api.user.privilege.DbKey;
import com.evratia.cloud.studio.api.user.privilege.DbPrivilege;
import com.evratia.cloud.studio.api.user.privilege.DorisPrivilegeEnum;
import com.evratia.cloud.studio.api.user.privilege.ResourcePrivilege;
import com.evratia.cloud.studio.api.user.privilege.StagePrivilege;
import com.evratia.cloud.studio.api.user.privilege.TableKey;
import com.evratia.cloud.studio.api.user.privilege.TablePrivilege;
import com.evratia.cloud.studio.api.user.privilege.WorkloadGroupPrivilege;
import com.evratia.cloud.studio.api.user.privilege.request.CreateRoleRequest;
import com.evratia.cloud.studio.api.user.privilege.request.CreateUserRequest;
import com.evratia.cloud.studio.api.user.privilege.request.PrivilegeRequest;
import com.evratia.cloud.studio.api.user.privilege.request.UpdataUserRequest;
import com.evratia.cloud.studio.api.user.privilege.request.UpdateUserRoleRequet;
import com.evratia.cloud.studio.api.user.privilege.request.UserResourceTagUpdateRequest;
import com.evratia.cloud.studio.api.user.privilege.response.ResourceTagResponse;
import com.evratia.cloud.studio.api.user.privilege.response.RoleInfoResponse;
import com.evratia.cloud.studio.api.user.privilege.response.UserInfoResponse;
import com.evratia.cloud.studio.api.user.privilege.response.UserPrivilegeResponse;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.connect.JdbcOpConnection;
import com.evratia.cloud.studio.common.connect.JdbcOpResultSet;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.dao.UserRoleCommentRepository;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.pojo.UserRoleCommentEntity;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.sqls.UserPrivilegeSqls;
import com.evratia.cloud.studio.common.utils.DorisValueTool;
import com.evratia.cloud.studio.server.UserPrivilegeService;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Users, roles, privileges and resource tags of the cluster. Values (names, passwords, tags) are
 * sent as statement parameters, identifiers are backtick-quoted. Comments of users and roles are
 * kept in the studio's own store, keyed by the user space.
 */
@Service
public class UserPrivilegeServiceImpl implements UserPrivilegeService {

    /**
     * Message of the BusinessException that checkAdmin throws when the connected user lacks admin
     * privilege.
     */
    private static final String NO_PRIVILEGE = "The current user has no privilege to manage users and roles";
    private static final String SHOW_ALL_GRANTS = "SHOW ALL GRANTS";
    private static final String SHOW_ROLES = "SHOW ROLES";
    /**
     * Unqualified query. Every caller has already switched the connection to the internal catalog,
     * so only the internal catalog's views are listed.
     */
    private static final String LIST_VIEWS =
            "select TABLE_SCHEMA, TABLE_NAME from information_schema.tables where TABLE_TYPE = 'VIEW'";
    /**
     * Values of the comment store's type column, so a user and a role with the same name keep
     * separate comments.
     */
    private static final int USER_TYPE = 0;
    private static final int ROLE_TYPE = 1;

    @Autowired
    private JdbcOpProxy jdbcOpProxy;

    @Autowired
    private UserRoleCommentRepository commentRepository;

    @Override
    public List<Object> getUsersName() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            checkAdmin(conn);
            // SHOW ALL GRANTS has one row per identity (user and host), so distinct() lists a user
            // with several hosts only once; the list holds the plain user names.
            return jdbcOpProxy.executeQuery(conn, SHOW_ALL_GRANTS).getRows().stream()
                    .map(row -> identity(row)[0])
                    .distinct()
                    .collect(Collectors.toList());
        }
    }

    @Override
    public UserInfoResponse getUsers() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            checkAdmin(conn);
            List<JdbcOpResultSet.Row> rows = jdbcOpProxy.executeQuery(conn, SHOW_ALL_GRANTS).getRows();
            // Names are made distinct only for the comment lookup; the loop below still walks
            // every row, so a user with two hosts gives two UserInfo entries sharing one comment.
            List<String> names = rows.stream().map(row -> identity(row)[0]).distinct().collect(Collectors.toList());
            Map<String, String> comments = findComments(userKey, USER_TYPE, names);
            List<UserInfoResponse.UserInfo> users = new ArrayList<>();
            for (JdbcOpResultSet.Row row : rows) {
                String[] identity = identity(row);
                UserInfoResponse.UserInfo info = new UserInfoResponse.UserInfo();
                info.setUser(identity[0]);
                info.setHost(identity[1]);
                info.setRoles(splitList(row.typedGet("Roles", String.class)));
                // A stored comment takes precedence; the Comment column of the grants row is used
                // only when the store has none for the name.
                info.setComment(comments.getOrDefault(identity[0], row.typedGet("Comment", String.class)));
                info.setGlobals(privilegeNames(row.typedGet("GlobalPrivs", String.class)));
                users.add(info);
            }
            UserInfoResponse response = new UserInfoResponse();
            response.setUsers(users);
            return response;
        }
    }

    @Override
    public Boolean createUser(CreateUserRequest request) throws Exception {
        String user = required(request.getUser(), "user");
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            checkAdmin(conn);
            // The user is always created with host '%'; a null password becomes the empty string
            // through defaultString.
            execute(conn, "CREATE USER ?@'%' IDENTIFIED BY ?", user, StringUtils.defaultString(request.getPassword()));
            try {
                // cleanList drops blank and duplicate role names, so a repeated role is granted
                // only once.
                for (String role : cleanList(request.getRoles())) {
                    execute(conn, "GRANT ? TO ?@'%'", role, user);
                }
            } catch (Exception e) {
                // A role that cannot be granted leaves no user behind.
                execute(conn, "DROP USER ?@'%'", user);
                throw e;
            }
        }
        // A comment left behind by an earlier user of the same name is replaced.
        deleteComment(userKey, user, USER_TYPE);
        // A null comment leaves no comment after the delete above; the store is touched only after
        // the CREATE and grants succeeded.
        if (request.getComment() != null) {
            saveComment(userKey, user, USER_TYPE, request.getComment());
        }
        return true;
    }

    @Override
    public Boolean updateUser(UpdataUserRequest request) throws Exception {
        String user = required(request.getUser(), "user");
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            checkAdmin(conn);
            // A null or empty password leaves the current password unchanged.
            if (StringUtils.isNotEmpty(request.getPassword())) {
                execute(conn, "ALTER USER ?@'%' IDENTIFIED BY ?", user, request.getPassword());
            }
            // A null roles list leaves the roles as they are, while an empty list revokes every
            // current role.
            if (request.getRoles() != null) {
                // The request object serves only as a holder for the old and new role sets.
                UpdateUserRoleRequet roles = new UpdateUserRoleRequet();
                roles.setName(user);
                // Current roles come from the user's '%' row when there is one (see findUserRow);
                // a user with no row counts as having none.
                roles.setOldRoles(new HashSet<>(findUserRow(conn, user)
                        .map(row -> splitList(row.typedGet("Roles", String.class)))
                        .orElse(Collections.emptyList())));
                roles.setNewRoles(new HashSet<>(cleanList(request.getRoles())));
                // Grants run before revokes. Example: old {a, b}, new {b, c} gives GRANT c then
                // REVOKE a, and b is left alone. If a statement fails, the ones already run stay
                // applied.
                for (String role : roles.getNewRoles()) {
                    if (!roles.getOldRoles().contains(role)) {
                        execute(conn, "GRANT ? TO ?@'%'", role, user);
                    }
                }
                for (String role : roles.getOldRoles()) {
                    if (!roles.getNewRoles().contains(role)) {
                        execute(conn, "REVOKE ? FROM ?@'%'", role, user);
                    }
                }
            }
        }
        // A null comment keeps the stored one, and an empty string is saved as given.
        if (request.getComment() != null) {
            saveComment(userKey, user, USER_TYPE, request.getComment());
        }
        return true;
    }

    @Override
    public Boolean dropUser(String user) throws Exception {
        // Drops only the '%' identity of the user.
        return drop("DROP USER ?@'%'", required(user, "user"), USER_TYPE);
    }

    /** Drops a user or a role (admin only) and its comment. */
    private Boolean drop(String statement, String name, int type) throws Exception {
        // The comment is deleted only after the DROP succeeded, because a failing execute throws
        // before deleteComment is reached.
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            checkAdmin(conn);
            execute(conn, statement, name);
        }
        deleteComment(userKey, name, type);
        return true;
    }

    @Override
    public UserPrivilegeResponse getUserOrRolePrivilege(String user, String role) throws Exception {
        // Exactly one of user and role must be given.
        checkUserOrRole(user, role);
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // The self-read path below skips checkAdmin, which would otherwise be what switches to
            // the internal catalog.
            jdbcOpProxy.switchCatalog(conn, "internal");
            Optional<JdbcOpResultSet.Row> row;
            // Any caller may read their own grants when asking by their own user name and no role;
            // every other lookup requires admin privilege.
            if (StringUtils.isEmpty(role) && user.equals(userKey.getUserName())) {
                // Anyone may read their own privileges.
                row = jdbcOpProxy.executeQuery(conn, UserPrivilegeSqls.grants()).getFirstRow();
            } else {
                checkAdmin(conn);
                // A role is matched by exact, case-sensitive comparison with the Name column of
                // SHOW ROLES.
                row = StringUtils.isNotEmpty(user)
                        ? findUserRow(conn, user)
                        : jdbcOpProxy.executeQuery(conn, SHOW_ROLES).getRows().stream()
                                .filter(r -> role.equals(r.typedGet("Name", String.class)))
                                .findFirst();
            }
            // An unknown user or role gives an empty response whose lists are all initialised, not
            // an error.
            if (!row.isPresent()) {
                return newPrivilegeResponse();
            }
            UserPrivilegeResponse response = toPrivilegeResponse(conn, row.get());
            if (StringUtils.isNotEmpty(user)) {
                // Resource tags are read only for a user. A missing row or value becomes null,
                // which splitList turns into an empty list.
                String tags = query(conn, "SHOW PROPERTY FOR ? LIKE 'resource_tags.location'", user)
                        .getFirstRow()
                        .map(r -> r.typedGet("Value", String.class))
                        .orElse(null);
                response.setResourceGroupTags(splitList(tags));
            }
            return response;
        }
    }

    @Override
    public Boolean updateResourceTag(UserResourceTagUpdateRequest request) throws Exception {
        String user = required(request.getUser(), "user");
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            checkAdmin(conn);
            // Tags are cleaned and joined. Example: ["a", " b ", "a"] is sent as "a,b"; an empty
            // or null list sets the property to the empty string.
            execute(conn, "SET PROPERTY FOR ? 'resource_tags.location' = ?",
                    user, String.join(",", cleanList(request.getResourceGroupTags())));
            return true;
        }
    }

    @Override
    public ResourceTagResponse getAllResourceTag() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            checkAdmin(conn);
            // TreeSet drops duplicate locations and returns them sorted.
            Set<String> tags = new TreeSet<>();
            for (JdbcOpResultSet.Row row : jdbcOpProxy.executeQuery(conn, UserPrivilegeSqls.showBackends()).getRows()) {
                String tag = row.typedGet("Tag", String.class);
                if (StringUtils.isNotBlank(tag)) {
                    // Each backend's Tag column is a JSON object, and only its location field is
                    // kept; backends with a blank tag or no location add nothing.
                    String location = JSON.parseObject(tag).getString("location");
                    if (StringUtils.isNotEmpty(location)) {
                        tags.add(location);
                    }
                }
            }
            return new ResourceTagResponse(tags);
        }
    }

    @Override
    public Boolean addUserOrRolePrivilege(PrivilegeRequest request, String user, String role) throws Exception {
        // Granting and revoking share changePrivileges and differ only in the keyword and the
        // preposition.
        return changePrivileges(request, user, role, true);
    }

    @Override
    public Boolean revokeUserOrRolePrivilege(PrivilegeRequest request, String user, String role) throws Exception {
        return changePrivileges(request, user, role, false);
    }

    @Override
    public Boolean createRole(CreateRoleRequest request) throws Exception {
        String role = required(request.getRole(), "role");
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            checkAdmin(conn);
            execute(conn, "CREATE ROLE ?", role);
        }
        // As with users, a comment left by an earlier role of the same name is removed before the
        // new one is saved.
        deleteComment(userKey, role, ROLE_TYPE);
        if (request.getComment() != null) {
            saveComment(userKey, role, ROLE_TYPE, request.getComment());
        }
        return true;
    }

    @Override
    public List<RoleInfoResponse> getRoles() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            checkAdmin(conn);
            List<JdbcOpResultSet.Row> rows = jdbcOpProxy.executeQuery(conn, SHOW_ROLES).getRows();
            // Role names are not made distinct here. findComments drops null names and keeps the
            // first comment when names repeat.
            List<String> names = rows.stream().map(row -> row.typedGet("Name", String.class)).collect(Collectors.toList());
            Map<String, String> comments = findComments(userKey, ROLE_TYPE, names);
            List<RoleInfoResponse> roles = new ArrayList<>();
            for (JdbcOpResultSet.Row row : rows) {
                RoleInfoResponse info = new RoleInfoResponse();
                info.setRole(row.typedGet("Name", String.class));
                info.setComment(comments.getOrDefault(info.getRole(), row.typedGet("Comment", String.class)));
                info.setUsers(splitList(row.typedGet("Users", String.class)));
                info.setGlobals(privilegeNames(row.typedGet("GlobalPrivs", String.class)));
                roles.add(info);
            }
            return roles;
        }
    }

    @Override
    public Boolean dropRole(String role) throws Exception {
        // Shares drop() with dropUser, so the role's comment goes only after DROP ROLE succeeded.
        return drop("DROP ROLE ?", required(role, "role"), ROLE_TYPE);
    }

    @Override
    public Boolean isCurrentUserHasAdminPrivilege() throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // Returns the flag without throwing, unlike checkAdmin.
            jdbcOpProxy.switchCatalog(conn, "internal");
            return jdbcOpProxy.isCurUserHasAdminPriv(conn);
        }
    }

    // ---------------------------------------------------------------- grant and revoke

    private Boolean changePrivileges(PrivilegeRequest request, String user, String role, boolean grant)
            throws Exception {
        request.checkIllegal();
        // PrivilegeRequest.checkIllegal does not look at views.
        for (TablePrivilege view : emptyIfNull(request.getViews())) {
            view.checkIllegal();
        }
        checkUserOrRole(user, role);
        // checkUserOrRole guarantees that exactly one of the two is set, so an empty user means
        // the target is the role.
        boolean isUser = StringUtils.isNotEmpty(user);
        // The target comes after the object in every statement, so who is always the last
        // parameter. Example: revoking on resource r1 from user bob gives "REVOKE <privs> ON
        // RESOURCE ? FROM ?@'%'" with parameters [r1, bob].
        String target = isUser ? "?@'%'" : "ROLE ?";
        String who = isUser ? user : role;

        // Every statement is built (and every privilege name checked) before the first one is sent.
        List<Pair<String, String[]>> statements = new ArrayList<>();
        // Global privileges are granted on *.*.*, meaning every catalog, database and table.
        if (StringUtils.isNotBlank(request.getGlobals())) {
            statements.add(privilegeStatement(grant, request.getGlobals(), "*.*.*", target, who));
        }
        for (CatalogPrivilege p : emptyIfNull(request.getCatalogs())) {
            // Catalog-level grants cover every database and table of the named catalog.
            statements.add(privilegeStatement(grant, p.getPrivilege(),
                    quoteName(p.getKey().getCatalog()) + ".*.*", target, who));
        }
        for (DbPrivilege p : emptyIfNull(request.getDatabases())) {
            // An empty catalog means the internal one. Example: catalog null and db sales give the
            // object internal.sales.*, each name passed through quoteName.
            statements.add(privilegeStatement(grant, p.getPrivilege(),
                    quoteName(catalogOrInternal(p.getKey().getCatalog())) + "." + quoteName(p.getKey().getDb()) + ".*",
                    target, who));
        }
        // A new ArrayList is built, so addAll never touches the immutable list that emptyIfNull
        // may return or the request's own list.
        List<TablePrivilege> tablesAndViews = new ArrayList<>(emptyIfNull(request.getTables()));
        tablesAndViews.addAll(emptyIfNull(request.getViews()));
        for (TablePrivilege p : tablesAndViews) {
            TableKey key = p.getKey();
            // View entries carry their name in the view field; tables and views then share the
            // same three-part ON object.
            String table = StringUtils.isNotEmpty(key.getTable()) ? key.getTable() : key.getView();
            statements.add(privilegeStatement(grant, p.getPrivilege(), quoteName(catalogOrInternal(key.getCatalog()))
                    + "." + quoteName(key.getDb()) + "." + quoteName(table), target, who));
        }
        for (ResourcePrivilege p : emptyIfNull(request.getResources())) {
            // Resource, workload group, cluster and stage names are parameters that come before
            // who, matching the placeholder order in the SQL text.
            statements.add(privilegeStatement(grant, p.getPrivilege(), "RESOURCE ?", target, p.getResource(), who));
        }
        for (WorkloadGroupPrivilege p : emptyIfNull(request.getWorkloadGroups())) {
            statements.add(privilegeStatement(grant, p.getPrivilege(), "WORKLOAD GROUP ?", target,
                    p.getWorkloadGroup(), who));
        }
        for (ClusterPrivilege p : emptyIfNull(request.getClusters())) {
            statements.add(privilegeStatement(grant, p.getPrivilege(), "CLUSTER ?", target, p.getCluster(), who));
        }
        for (StagePrivilege p : emptyIfNull(request.getStages())) {
            statements.add(privilegeStatement(grant, p.getPrivilege(), "STAGE ?", target, p.getStage(), who));
        }

        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Statements run one by one on one connection. Once one fails, those already run stay in
        // effect and the rest are skipped.
        try (JdbcOpConnection conn = jdbcOpProxy.connect(userKey)) {
            // The admin check comes after building, so an unknown privilege name fails before any
            // connection is opened.
            checkAdmin(conn);
            for (Pair<String, String[]> statement : statements) {
                execute(conn, statement.getLeft(), statement.getRight());
            }
        }
        return true;
    }

    /**
     * {@code GRANT <privs> ON <object> TO <target>} or {@code REVOKE <privs> ON <object> FROM <target>},
     * with its parameters in order.
     */
    private static Pair<String, String[]> privilegeStatement(boolean grant, String privileges, String object,
            String target, String... params) {
        // The privilege list is the only part of the text that is neither a parameter nor a quoted
        // identifier, which is why validPrivileges restricts it to enum names.
        String sql = (grant ? "GRANT " : "REVOKE ") + validPrivileges(privileges) + " ON " + object
                + (grant ? " TO " : " FROM ") + target;
        return Pair.of(sql, params);
    }

    /**
     * Checks a comma separated privilege list against DorisPrivilegeEnum, ignoring case, and
     * returns the enum names joined by ",".
     */
    private static String validPrivileges(String privileges) {
        List<String> names = new ArrayList<>();
        // Blank items are skipped, so "a,,b" is accepted; a null value or one made only of commas
        // yields no names and is rejected below.
        for (String name : StringUtils.defaultString(privileges).split(",")) {
            if (StringUtils.isBlank(name)) {
                continue;
            }
            // Each item is matched case-insensitively after trimming, and the enum's own spelling
            // is what goes into the SQL.
            DorisPrivilegeEnum privilege = Arrays.stream(DorisPrivilegeEnum.values())
                    .filter(e -> e.name().equalsIgnoreCase(name.trim()))
                    .findFirst()
                    .orElseThrow(() -> new BusinessException("Unknown privilege: " + name.trim()));
            names.add(privilege.name());
        }
        if (names.isEmpty()) {
            throw new BusinessException("Unknown privilege: " + privileges);
        }
        return String.join(",", names);
    }

    // ---------------------------------------------------------------- reading grants

    private UserPrivilegeResponse toPrivilegeResponse(JdbcOpConnection conn, JdbcOpResultSet.Row row)
            throws Exception {
        // Starts from a response whose lists are all initialised, so the loops below can add to
        // them directly.
        UserPrivilegeResponse response = newPrivilegeResponse();
        UserPrivilegeResponse.DataPrivilege datas = response.getDatas();
        response.setGlobals(privilegeNames(row.typedGet("GlobalPrivs", String.class)));
        for (Pair<String, String> entry : privilegeEntries(row.typedGet("CatalogPrivs", String.class))) {
            datas.getCatalogs().add(new CatalogPrivilege(new CatalogKey(entry.getKey()), entry.getValue()));
        }
        for (Pair<String, String> entry : privilegeEntries(row.typedGet("DatabasePrivs", String.class))) {
            // DatabasePrivs keys are split at the first dot. Example: "internal.sales" becomes
            // catalog internal and db sales, while "sales" alone gets a null catalog.
            String[] parts = entry.getKey().split("\\.", 2);
            DbKey key = parts.length == 2 ? new DbKey(parts[0], parts[1]) : new DbKey(null, parts[0]);
            datas.getDatabases().add(new DbPrivilege(key, entry.getValue()));
        }
        for (Pair<String, String> entry : privilegeEntries(row.typedGet("TablePrivs", String.class))) {
            // At most three parts. Example: "internal.sales.orders" becomes (internal, sales,
            // orders); two parts give a null catalog; a single part has no table and is dropped.
            String[] parts = entry.getKey().split("\\.", 3);
            if (parts.length >= 2) {
                TableKey key = parts.length == 3
                        ? new TableKey(parts[0], parts[1], parts[2]) : new TableKey(null, parts[0], parts[1]);
                datas.getTables().add(new TablePrivilege(key, entry.getValue()));
            }
        }
        // Views are moved out of the table list before fillIn runs.
        moveViews(conn, datas);
        datas.fillIn();
        for (Pair<String, String> entry : privilegeEntries(row.typedGet("ResourcePrivs", String.class))) {
            response.getResources().add(new ResourcePrivilege(entry.getKey(), entry.getValue()));
        }
        for (Pair<String, String> entry : privilegeEntries(row.typedGet("WorkloadGroupPrivs", String.class))) {
            response.getWorkloadGroups().add(new WorkloadGroupPrivilege(entry.getKey(), entry.getValue()));
        }
        // The cloud kernel's compute group (cluster) and stage privileges.
        for (Pair<String, String> entry : privilegeEntries(row.typedGet("ComputeGroupPrivs", "CloudClusterPrivs", String.class))) {
            response.getClusters().add(new ClusterPrivilege(entry.getKey(), entry.getValue()));
        }
        for (Pair<String, String> entry : privilegeEntries(row.typedGet("CloudStagePrivs", String.class))) {
            response.getStages().add(new StagePrivilege(entry.getKey(), entry.getValue()));
        }
        return response;
    }

    /**
     * Moves the tables of the internal catalog that are views into datas.views, with the name in
     * key.view instead of key.table. Only the internal catalog's views are listed by the query.
     */
    private void moveViews(JdbcOpConnection conn, UserPrivilegeResponse.DataPrivilege datas) throws Exception {
        // Skips the view query when there are no table grants to reclassify.
        if (datas.getTables().isEmpty()) {
            return;
        }
        // Views are collected as (schema, name) pairs so they can be matched against a grant's
        // (db, table).
        Set<Pair<String, String>> views = jdbcOpProxy.executeQuery(conn, LIST_VIEWS).getRows().stream()
                .map(r -> Pair.of(r.typedGet("TABLE_SCHEMA", String.class), r.typedGet("TABLE_NAME", String.class)))
                .collect(Collectors.toSet());
        Iterator<TablePrivilege> it = datas.getTables().iterator();
        while (it.hasNext()) {
            TablePrivilege privilege = it.next();
            TableKey key = privilege.getKey();
            // A null catalog comes from a two-part key and is treated as internal, since only
            // internal views are listed.
            boolean internal = key.getCatalog() == null || "internal".equals(key.getCatalog());
            if (internal && views.contains(Pair.of(key.getDb(), key.getTable()))) {
                // The name moves from the table field to the view field before the grant is added
                // to the views list.
                key.setView(key.getTable()).setTable(null);
                datas.getViews().add(privilege);
                // Removal goes through the iterator because the list is being walked.
                it.remove();
            }
        }
    }

    /**
     * Every list is non-null, so callers and the empty-result path never meet null collections.
     */
    private static UserPrivilegeResponse newPrivilegeResponse() {
        UserPrivilegeResponse response = new UserPrivilegeResponse();
        response.setGlobals(new ArrayList<>());
        response.setDatas(new UserPrivilegeResponse.DataPrivilege());
        response.setResources(new ArrayList<>());
        response.setClusters(new ArrayList<>());
        response.setStages(new ArrayList<>());
        response.setResourceGroupTags(new ArrayList<>());
        response.setWorkloadGroups(new ArrayList<>());
        return response;
    }

    /**
     * Parses {@code key: Priv_a,Priv_b; key2: Priv_c} into (key, "PRIV_A,PRIV_B") pairs; the key
     * ends at the last ": " of its entry.
     */
    private static List<Pair<String, String>> privilegeEntries(String value) {
        List<Pair<String, String>> entries = new ArrayList<>();
        // Entries are separated by ";". An entry with no ": " or with a blank key is skipped, and
        // keys are trimmed, which removes the space that follows ";".
        for (String entry : StringUtils.defaultString(value).split(";")) {
            int separator = entry.lastIndexOf(": ");
            if (separator < 0 || StringUtils.isBlank(entry.substring(0, separator))) {
                continue;
            }
            entries.add(Pair.of(entry.substring(0, separator).trim(),
                    String.join(",", privilegeNames(entry.substring(separator + 2)))));
        }
        return entries;
    }

    /**
     * Privilege names of a grants value (comma or space separated), trimmed and upper-cased.
     */
    private static List<String> privilegeNames(String value) {
        // A null or blank value gives a new, empty, mutable list.
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>();
        }
        // Items are trimmed and upper-cased, and any that end up empty are dropped.
        return Arrays.stream(DorisValueTool.splitGrantsValue(value))
                .map(s -> s.trim().toUpperCase())
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * The row of SHOW ALL GRANTS for this user name, the one with host '%' first.
     */
    private Optional<JdbcOpResultSet.Row> findUserRow(JdbcOpConnection conn, String user) throws Exception {
        // The comparator key is false for host '%' and true otherwise, and false sorts before
        // true, so min() picks the '%' row when it exists.
        return jdbcOpProxy.executeQuery(conn, SHOW_ALL_GRANTS).getRows().stream()
                .filter(row -> user.equals(identity(row)[0]))
                .min(Comparator.comparing(row -> !"%".equals(identity(row)[1])));
    }

    /**
     * Splits a UserIdentity such as {@code 'bob'@'%'} into the user and the host, unquoted.
     */
    private static String[] identity(JdbcOpResultSet.Row row) {
        // Example: 'bob'@'%' splits at the last '@' into 'bob' and '%', then quotes, backticks and
        // double quotes are stripped to give bob and %. Without an '@', the host is "".
        String identity = StringUtils.defaultString(row.typedGet("UserIdentity", String.class)).trim();
        int at = identity.lastIndexOf('@');
        String user = at < 0 ? identity : identity.substring(0, at);
        String host = at < 0 ? "" : identity.substring(at + 1);
        return new String[] {StringUtils.strip(user.trim(), "'`\""), StringUtils.strip(host.trim(), "'`\"")};
    }

    // ---------------------------------------------------------------- comments

    private Map<String, String> findComments(UserSpaceUserKey userKey, int type, List<String> names) {
        // Null names are removed, and an empty list returns before the repository is queried.
        List<String> validNames = names.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (validNames.isEmpty()) {
            return new HashMap<>();
        }
        // Entries with a null comment are left out so callers fall back to the grants row; for a
        // repeated name the first entry wins.
        return commentRepository.findByClusterIdAndTypeAndNames(userKey.getUserSpaceId(), type, validNames).stream()
                .filter(e -> e.getComment() != null)
                .collect(Collectors.toMap(UserRoleCommentEntity::getName, UserRoleCommentEntity::getComment,
                        (a, b) -> a));
    }

    private void saveComment(UserSpaceUserKey userKey, String name, int type, String comment) {
        List<UserRoleCommentEntity> existing =
                commentRepository.findByClusterIdAndNameAndType(userKey.getUserSpaceId(), name, type);
        // The first existing entry is reused so an update does not add a second one; the key
        // fields are set again either way.
        UserRoleCommentEntity entity = existing.isEmpty() ? new UserRoleCommentEntity() : existing.get(0);
        entity.setClusterId(userKey.getUserSpaceId());
        entity.setName(name);
        entity.setType(type);
        entity.setComment(comment);
        commentRepository.save(entity);
    }

    private void deleteComment(UserSpaceUserKey userKey, String name, int type) {
        // Deletes every stored entry for the name and type, duplicates included.
        commentRepository.deleteAll(
                commentRepository.findByClusterIdAndNameAndType(userKey.getUserSpaceId(), name, type));
    }

    // ---------------------------------------------------------------- helpers

    private void checkAdmin(JdbcOpConnection conn) throws Exception {
        // The catalog switch also leaves the connection on the internal catalog for the statements
        // that follow.
        jdbcOpProxy.switchCatalog(conn, "internal");
        if (!jdbcOpProxy.isCurUserHasAdminPriv(conn)) {
            throw new BusinessException(NO_PRIVILEGE);
        }
    }

    private static void checkUserOrRole(String user, String role) {
        // Rejects both set and both empty. Example: user "bob" with role "" passes, while "bob"
        // with "r1" fails.
        if (StringUtils.isEmpty(user) == StringUtils.isEmpty(role)) {
            throw new BusinessException("Either user or role is required");
        }
    }

    private static String required(String value, String name) {
        // Blank values are rejected, but a valid value is returned untrimmed.
        if (StringUtils.isBlank(value)) {
            throw new BusinessException(name + " is required");
        }
        return value;
    }

    /**
     * Runs a statement whose values are "?" parameters; Connector/J substitutes them client side,
     * so this also works for DDL.
     */
    private static void execute(JdbcOpConnection conn, String sql, String... params) throws Exception {
        // Parameters bind in order to the 1-based placeholders, so params must match the number of
        // "?" in sql.
        try (PreparedStatement statement = conn.conn().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    private static JdbcOpResultSet query(JdbcOpConnection conn, String sql, String... params) throws Exception {
        try (PreparedStatement statement = conn.conn().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            // The result is built inside the try, because closing the statement also closes its
            // ResultSet under JDBC.
            return JdbcOpResultSet.of(statement.executeQuery());
        }
    }

    private static String catalogOrInternal(String catalog) {
        // Example: null or "" gives "internal", and "hive" stays "hive".
        return StringUtils.isEmpty(catalog) ? "internal" : catalog;
    }

    /**
     * Splits a comma separated value into trimmed, non-empty items; null gives an empty list.
     */
    private static List<String> splitList(String value) {
        // Example: " a, ,b,a" gives ["a", "b"], and null gives [].
        return cleanList(Arrays.asList(StringUtils.defaultString(value).split(",")));
    }

    private static List<String> cleanList(List<String> values) {
        // Blanks are filtered before trimming, and duplicates removed after it, so " a" and "a"
        // collapse into one "a".
        return emptyIfNull(values).stream()
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .distinct()
                .collect(Collectors.toList());
    }

    private static <T> List<T> emptyIfNull(List<T> list) {
        // The empty list returned here is immutable, so callers only read it or copy it.
        return list == null ? Collections.emptyList() : list;
    }
}
