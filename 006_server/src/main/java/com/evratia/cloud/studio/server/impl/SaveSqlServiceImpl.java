/*
 * Manages each user's saved SQL statements: create, update, rename, move between folders, delete,
 * search, import with name de-duplication, and download as a zip, plus loading bundled sample
 * query files into a separate table. Every user-facing method first reads the current user from
 * the token and acts only on rows whose user name matches. The user-space id scopes rows by
 * warehouse id when versionComp reports the CSD architecture, and by cluster id otherwise, so
 * names, folders and listings are unique and visible only within that scope. Create and update
 * share folder and name checks through private helpers, and the batch methods loop over the
 * single-item methods inside one transaction.
 */
package com.evratia.cloud.studio.server.impl;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.api.integration.SampleDataTypeEnum;
import com.evratia.cloud.studio.api.savesql.request.AddSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.request.CreateSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.request.ImportSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.request.UpdateSaveSqlRequest;
import com.evratia.cloud.studio.api.savesql.response.AddSaveSqlResponse;
import com.evratia.cloud.studio.api.savesql.response.GetSaveSqlResponse;
import com.evratia.cloud.studio.api.savesql.response.SaveSqlInfoDTO;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.dao.SaveSqlRepository;
import com.evratia.cloud.studio.common.dao.SqlFolderRepository;
import com.evratia.cloud.studio.common.dao.TestQuerySqlRepository;
import com.evratia.cloud.studio.common.exception.ParameterException;
import com.evratia.cloud.studio.common.exception.SqlNameDuplicateException;
import com.evratia.cloud.studio.common.pojo.SaveSqlEntity;
import com.evratia.cloud.studio.common.pojo.SqlFolderEntity;
import com.evratia.cloud.studio.common.pojo.TestQuerySqlEntity;
import com.evratia.cloud.studio.common.porxy.JdbcOpProxy;
import com.evratia.cloud.studio.common.utils.AliSecurityUtil;
import com.evratia.cloud.studio.common.utils.DateUtil;
import com.evratia.cloud.studio.server.SaveSqlService;
import com.evratia.cloud.studio.server.component.ClusterVersionComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.UriUtils;

/**
 * 保存SQL服务实现类
 */
@Service
public class SaveSqlServiceImpl implements SaveSqlService {

    private static final Logger log = LoggerFactory.getLogger(SaveSqlServiceImpl.class);

    /**
     * Suffix given to zip entry names; it is matched case-insensitively, so a name already ending
     * in ".sql" is kept as is.
     */
    private static final String DOWNLOAD_SAVE_SQL_FORMAT = ".SQL";

    private static final int TEST_QUERY_SQL_VERSION = 2;

    @Autowired
    private SaveSqlRepository saveSqlRepository;

    @Autowired
    private TestQuerySqlRepository querySqlRepository;

    @Autowired
    private SqlFolderRepository sqlFolderRepository;

    /**
     * Decides per user whether rows are scoped by warehouse id or by cluster id.
     */
    @Autowired
    private ClusterVersionComponent versionComp;

    @Autowired
    private JdbcOpProxy jdbcOpProxy;

    @Override
    public boolean removeSaveSql(Long id) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        Optional<SaveSqlEntity> op = saveSqlRepository.findById(id);
        if (op.isPresent() && userKey.getUserName().equals(op.get().getUserName())) {
            saveSqlRepository.deleteById(id);
            return true;
        } else {
            log.error("The sql {} not belong to user {}.", id, userKey.getUserName());
            throw new ParameterException("The sql not belong to user.");
        }
    }

    @Override
    public void downloadSaveSql(List<Long> idList, HttpServletResponse response) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Ids that match no row are simply absent from this list, and rows of other users are
        // skipped below with only a log line, so the zip can hold fewer entries than ids given, or
        // none.
        List<SaveSqlEntity> saveSqlEntities = saveSqlRepository.findAllById(idList);
        Map<String, String> saveSqlMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(saveSqlEntities)) {
            for (SaveSqlEntity saveSqlEntity : saveSqlEntities) {
                if (!userKey.getUserName().equals(saveSqlEntity.getUserName())) {
                    log.error("The sql {} not belong to user {}.", saveSqlEntity.getId(), userKey.getUserName());
                    continue;
                }
                // Keyed by save name, so two selected rows sharing a name produce a single zip
                // entry holding the statement of the later row in list order.
                saveSqlMap.put(saveSqlEntity.getSaveName(), saveSqlEntity.getSqlStatement());
            }
        }
        ZipOutputStream zipOutputStream = null;
        try {
            // 将zip文件写入输出流
            response.reset();
            response.setContentType("application/zip");
            response.setCharacterEncoding("UTF-8");
            String dateString = DateUtil.getDateAndTimeZone(new Date());
            String clusterName = userKey.getUserSpaceId();
            // The file name is Saved_SQL_, the user-space id, an underscore and the formatted
            // current date, then ".zip"; it is URL-encoded so non-ASCII ids survive in the header.
            String fileName = String.format("Saved_SQL_%s_%s.zip", clusterName, dateString);
            response.setHeader("Content-Disposition", "attachment;filename=" + UriUtils.encode(fileName, "utf-8"));

            zipOutputStream = new ZipOutputStream(response.getOutputStream());
            for (Map.Entry<String, String> entry : saveSqlMap.entrySet()) {
                String sqlName = entry.getKey();
                // For example "report" becomes "report.SQL", while "daily.sql" is left unchanged
                // because the suffix check ignores case.
                if (!endsWithIgnoreCase(sqlName, DOWNLOAD_SAVE_SQL_FORMAT)) {
                    sqlName = sqlName + DOWNLOAD_SAVE_SQL_FORMAT;
                }
                zipOutputStream.putNextEntry(new ZipEntry(sqlName));
                // Statements are written as UTF-8 bytes whatever the response character encoding
                // is.
                zipOutputStream.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zipOutputStream.closeEntry();
            }
        } finally {
            if (Objects.nonNull(zipOutputStream)) {
                // Closing the zip stream writes the archive's central directory; it runs in
                // finally so the stream is closed even when writing an entry fails.
                zipOutputStream.close();
            }
        }
    }

    @Override
    public Integer importSaveSql(ImportSaveSqlRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        // Request validation runs before any name lookup or write.
        request.checkParam();
        int importSuccessNum = 0;
        boolean useCSDArch = this.versionComp.isConnectionCSDArch(userKey);
        Set<String> savedSqlNameSet;
        if (useCSDArch) {
            savedSqlNameSet = this.saveSqlRepository
                    .findNameByWarehouseIdAndUserName(userKey.getUserSpaceId(), userKey.getUserName());
        } else {
            savedSqlNameSet = this.saveSqlRepository
                    .findNameByClusterIdAndUserName(userKey.getUserSpaceId(), userKey.getUserName());
        }
        List<AddSaveSqlRequest> saveSqlList = request.getImportSaveSqls();
        for (AddSaveSqlRequest saveSqlRequest : saveSqlList) {
            String sqlName = saveSqlRequest.getSaveName();
            // A clashing imported name gets the smallest free "(n)" suffix. For example, if "a"
            // and "a(1)" are stored, the import is saved as "a(2)". The lookup set is read once
            // before the loop, and each name saved here is added to it.
            if (savedSqlNameSet.contains(sqlName)) {
                int suffixNum = 1;
                while (true) {
                    String tempSqlName = sqlName + "(" + suffixNum + ")";
                    if (!savedSqlNameSet.contains(tempSqlName)) {
                        sqlName = tempSqlName;
                        break;
                    }
                    suffixNum++;
                }
            }
            SaveSqlEntity saveSqlEntity = new SaveSqlEntity();
            saveSqlEntity.setSqlDatabase(saveSqlRequest.getSqlDatabase());
            saveSqlEntity.setCatalog(saveSqlRequest.getCatalog());
            saveSqlEntity.setSqlStatement(saveSqlRequest.getSqlStatement());
            saveSqlEntity.setSaveName(sqlName);
            // Under the CSD architecture both warehouse id and cluster id are filled with the same
            // user-space id; otherwise only the cluster id is set.
            if (useCSDArch) {
                saveSqlEntity.setWarehouseId(userKey.getUserSpaceId());
                saveSqlEntity.setClusterId(userKey.getUserSpaceId());
            } else {
                saveSqlEntity.setClusterId(userKey.getUserSpaceId());
            }
            saveSqlEntity.setDescription(saveSqlRequest.getDescription());
            saveSqlEntity.setCreateTime(new Date());
            saveSqlEntity.setUpdateTime(new Date());
            saveSqlEntity.setUserName(userKey.getUserName());
            saveSqlEntity.setKey(saveSqlRequest.getKey());
            this.saveSqlRepository.save(saveSqlEntity);
            // Adding the new name lets later items in the same import see it, so two imported
            // items named "a" become "a(1)" and "a(2)" when "a" already exists.
            savedSqlNameSet.add(sqlName);
            importSuccessNum++;
        }
        return importSuccessNum;
    }

    @Override
    public boolean initSampleDataQuerySql() {
        try {
            log.info("clear old test query sql");
            this.querySqlRepository.deleteAllData();
            String curPath = ConfOptions.STUDIO_HOME.value() + File.separator;
            log.info("Read ssb query sql");
            readTypeFileByPath(curPath + "sql/ssb", SampleDataTypeEnum.SsbFlat);
            log.info("Read tpch query sql");
            readTypeFileByPath(curPath + "sql/tpch", SampleDataTypeEnum.TpcH);
            log.info("Read clickbench query sql");
            readTypeFileByPath(curPath + "sql/clickbench", SampleDataTypeEnum.ClickBench);
            log.info("Read github_events query sql");
            readTypeFileByPath(curPath + "sql/github_events", SampleDataTypeEnum.GithubEvent);
            log.info("Read query sql end");
            return true;
        } catch (Exception e) {
            log.error("Read test query sql file error.", e);
            return false;
        }
    }

    @Override
    public boolean reloadSampleDataQuerySql() {
        // The sample query table is deleted here and again inside initSampleDataQuerySql, whose
        // result is returned.
        this.querySqlRepository.deleteAll();
        return initSampleDataQuerySql();
    }

    /**
     * Runs all deletes in one transaction with rollback on any exception, so an id that is missing
     * or not owned undoes the deletes done for earlier ids in the list.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean batchRemoveSaveSql(List<Long> idList) throws Exception {
        // The user key returned here is not kept; each removeSaveSql call reads it again.
        TokenUtil.getCurrentUserKey();
        // 入参校验
        if (CollectionUtils.isEmpty(idList)) {
            throw new ParameterException("batch remove save sql input parameter is empty");
        }
        for (Long id : idList) {
            this.removeSaveSql(id);
        }
        return true;
    }

    @Override
    public AddSaveSqlResponse createSaveSql(CreateSaveSqlRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();
        boolean useCSDArch = this.versionComp.isConnectionCSDArch(userKey);

        // 校验文件夹是否存在
        checkSqlFolder(request.getFolderName(), userKey.getUserSpaceId(), userKey.getUserName(), useCSDArch);

        // For example, if the current minute already has a plain name and a "(2)" name, this
        // returns the minute followed by "(3)"; see generateSaveSqlName.
        String saveName = generateSaveSqlName(userKey.getUserSpaceId(), userKey.getUserName(), new Date(), useCSDArch);

        SaveSqlEntity saveSqlEntity = new SaveSqlEntity();
        saveSqlEntity.setSqlDatabase(request.getSqlDatabase());
        saveSqlEntity.setCatalog(request.getCatalog());
        saveSqlEntity.setSaveName(saveName);
        saveSqlEntity.setFolder(request.getFolderName());
        saveSqlEntity.setExecId(request.getExecId());
        saveSqlEntity.setKey(request.getKey());
        if (useCSDArch) {
            saveSqlEntity.setWarehouseId(userKey.getUserSpaceId());
            saveSqlEntity.setClusterId(userKey.getUserSpaceId());
        } else {
            saveSqlEntity.setClusterId(userKey.getUserSpaceId());
        }
        saveSqlEntity.setUserName(userKey.getUserName());
        saveSqlEntity.setCreateTime(new Date());
        saveSqlEntity.setUpdateTime(new Date());
        SaveSqlEntity saveSql = this.saveSqlRepository.save(saveSqlEntity);
        AddSaveSqlResponse response = new AddSaveSqlResponse();
        // Copies the properties whose names match from the saved entity, including the id it was
        // assigned, into the response.
        BeanUtils.copyProperties(saveSql, response);
        return response;
    }

    @Override
    public AddSaveSqlResponse updateSaveSql(UpdateSaveSqlRequest request) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();

        if (Objects.isNull(request.getId())) {
            // 如果需要更新的SQL Id不存在，创建它
            return this.createSaveSqlWhenUpdatedSqlNotExists(request);
        }
        Optional<SaveSqlEntity> op = this.saveSqlRepository.findById(request.getId());
        if (!op.isPresent()) {
            // 如果需要更新的SQL不存在，创建它
            return this.createSaveSqlWhenUpdatedSqlNotExists(request);
        }
        SaveSqlEntity saveSqlEntity = op.get();
        // Ownership is checked only after the row is found; an unknown id goes to the create path
        // instead of failing.
        if (!userKey.getUserName().equals(saveSqlEntity.getUserName())) {
            log.error("The sql {} not belong to user {}.", request.getId(), userKey.getUserName());
            throw new ParameterException("The sql not belong to user.");
        }
        if (!request.getCatalog().equals(saveSqlEntity.getCatalog())) {
            saveSqlEntity.setCatalog(request.getCatalog());
        }
        if (!request.getSqlDatabase().equals(saveSqlEntity.getSqlDatabase())) {
            saveSqlEntity.setSqlDatabase(request.getSqlDatabase());
        }
        if (StringUtils.isNotBlank(request.getClusterId())
                && !request.getClusterId().equals(saveSqlEntity.getClusterId())) {
            saveSqlEntity.setClusterId(request.getClusterId());
        }
        if (StringUtils.isNotBlank(request.getSqlStatement())
                && !request.getSqlStatement().equals(saveSqlEntity.getSqlStatement())) {
            saveSqlEntity.setSqlStatement(request.getSqlStatement());
        }
        // A new name must not equal any name the caller already has in the scope; keeping the
        // current name skips the check.
        if (StringUtils.isNotBlank(request.getSaveName())
                && !saveSqlEntity.getSaveName().equals(request.getSaveName())) {
            boolean isCSDArch = this.versionComp.isConnectionCSDArch(userKey);
            // Throws SqlNameDuplicateException on an exact, case-sensitive match, before the row
            // is changed.
            checkName(request.getSaveName(), userKey.getUserSpaceId(), userKey.getUserName(), isCSDArch);
            saveSqlEntity.setSaveName(request.getSaveName());
        }
        // The update time is refreshed even when no field changed, which moves the row to the top
        // of its folder in getSaveSql.
        saveSqlEntity.setUpdateTime(new Date());

        SaveSqlEntity saveSql = this.saveSqlRepository.save(saveSqlEntity);
        AddSaveSqlResponse response = new AddSaveSqlResponse();
        BeanUtils.copyProperties(saveSql, response);
        return response;
    }

    @Override
    public AddSaveSqlResponse moveSaveSql(Long id, String folderName) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();

        Optional<SaveSqlEntity> op = this.saveSqlRepository.findById(id);
        if (!op.isPresent()) {
            log.error("The sql {} not exists.", id);
            throw new ParameterException("The sql not exists.");
        }
        if (!userKey.getUserName().equals(op.get().getUserName())) {
            log.error("The sql {} not belong to user {}.", id, userKey.getUserName());
            throw new ParameterException("The sql not belong to user.");
        }

        boolean useCSDArch = this.versionComp.isConnectionCSDArch(userKey);
        checkSqlFolder(folderName, userKey.getUserSpaceId(), userKey.getUserName(), useCSDArch);
        SaveSqlEntity saveSqlEntity = op.get();
        saveSqlEntity.setFolder(folderName);
        saveSqlEntity.setUpdateTime(new Date());
        SaveSqlEntity saveSql = this.saveSqlRepository.save(saveSqlEntity);
        AddSaveSqlResponse response = new AddSaveSqlResponse();
        BeanUtils.copyProperties(saveSql, response);
        return response;
    }

    /**
     * All moves share one transaction that rolls back on any exception, so one bad id or a missing
     * folder leaves every row in the list where it was.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public List<AddSaveSqlResponse> batchMoveSaveSql(List<Long> idList, String folderName) throws Exception {
        TokenUtil.getCurrentUserKey();
        // 入参校验
        if (CollectionUtils.isEmpty(idList)) {
            throw new ParameterException("batch move save sql input parameter is empty");
        }
        // Responses follow the order of idList.
        List<AddSaveSqlResponse> response = new ArrayList<>();
        for (Long id : idList) {
            AddSaveSqlResponse addSaveSqlResponse = this.moveSaveSql(id, folderName);
            response.add(addSaveSqlResponse);
        }
        return response;
    }

    @Override
    public GetSaveSqlResponse getSaveSql(String search) throws Exception {
        UserSpaceUserKey userKey = TokenUtil.getCurrentUserKey();

        boolean useCSDArch = this.versionComp.isConnectionCSDArch(userKey);
        List<SaveSqlEntity> saveSqlEntities;
        Set<String> folderNameSet;
        if (useCSDArch) {
            if (StringUtils.isEmpty(search)) {
                saveSqlEntities = this.saveSqlRepository
                        .findByWarehouseIdAndUserName(userKey.getUserSpaceId(), userKey.getUserName());
                folderNameSet = this.sqlFolderRepository
                        .findNameByWarehouseIdAndUserName(userKey.getUserSpaceId(), userKey.getUserName());
            } else {
                saveSqlEntities = Lists.newArrayList();
                saveSqlEntities.addAll(this.saveSqlRepository
                        .findByWarehouseIdAndUserNameSearchName(userKey.getUserSpaceId(), userKey.getUserName(),
                                search));
                saveSqlEntities.addAll(this.saveSqlRepository
                        .findByWarehouseIdAndUserNameSearchDescription(userKey.getUserSpaceId(), userKey.getUserName(),
                                search));
                saveSqlEntities.addAll(this.saveSqlRepository
                        .findByWarehouseIdAndUserNameSearchSqlStatement(userKey.getUserSpaceId(), userKey.getUserName(),
                                search));
                // 去重
                saveSqlEntities = saveSqlEntities.stream().distinct()
                        .collect(Collectors.toList());
                // While searching, folder names come only from matched rows, so folders with no
                // match are left out of the result.
                folderNameSet = saveSqlEntities.stream().map(SaveSqlEntity::getFolder).collect(Collectors.toSet());
            }
        } else {
            if (StringUtils.isEmpty(search)) {
                folderNameSet = this.sqlFolderRepository
                        .findNameByClusterIdAndUserName(userKey.getUserSpaceId(), userKey.getUserName());
                saveSqlEntities = this.saveSqlRepository
                        .findByClusterIdAndUserName(userKey.getUserSpaceId(), userKey.getUserName());
            } else {
                saveSqlEntities = Lists.newArrayList();
                saveSqlEntities.addAll(this.saveSqlRepository.findByClusterIdAndUserNameSearchName(userKey.getUserSpaceId(), userKey.getUserName(), search));
                saveSqlEntities.addAll(this.saveSqlRepository.findByClusterIdAndUserNameSearchDescription(userKey.getUserSpaceId(), userKey.getUserName(), search));
                saveSqlEntities.addAll(this.saveSqlRepository.findByClusterIdAndUserNameSearchSqlStatement(userKey.getUserSpaceId(), userKey.getUserName(), search));
                // 去重
                saveSqlEntities = saveSqlEntities.stream().distinct()
                        .collect(Collectors.toList());
                folderNameSet = saveSqlEntities.stream().map(SaveSqlEntity::getFolder).collect(Collectors.toSet());
            }
        }
        // Rows are split by whether a folder is set; a null folder means the row sits outside any
        // folder.
        List<SaveSqlEntity> haveFolderSaveSqlEntities = Optional.ofNullable(saveSqlEntities).orElse(Lists.newArrayList())
                .stream().filter(s -> Objects.nonNull(s.getFolder())).collect(Collectors.toList());
        List<SaveSqlEntity> notHaveFolderSaveSqlEntities = Optional.ofNullable(saveSqlEntities).orElse(Lists.newArrayList())
                .stream().filter(s -> Objects.isNull(s.getFolder())).collect(Collectors.toList());


        GetSaveSqlResponse response = new GetSaveSqlResponse();
        List<GetSaveSqlResponse.FolderSaveSql> folderSaveSqlList = Lists.newArrayList();
        response.setFolderSaveSqlList(folderSaveSqlList);
        // groupingBy into a map gives no set order, so folder groups appear in the map's iteration
        // order rather than by name.
        Map<String, List<SaveSqlEntity>> haveFolderSaveSqlMap = haveFolderSaveSqlEntities.stream().collect(Collectors.groupingBy(SaveSqlEntity::getFolder));
        for (Map.Entry<String, List<SaveSqlEntity>> entry : haveFolderSaveSqlMap.entrySet()) {
            GetSaveSqlResponse.FolderSaveSql folderSaveSql = new GetSaveSqlResponse.FolderSaveSql();
            List<SaveSqlInfoDTO> saveSqlList = Lists.newArrayList();
            folderSaveSql.setFolderName(entry.getKey());
            folderSaveSql.setSaveSqlList(saveSqlList);
            List<SaveSqlEntity> saveSqlEntityList = entry.getValue();
            // Newest first: a row updated at 10:05 is listed before one updated at 09:30.
            saveSqlEntityList.sort((s1, s2) -> s2.getUpdateTime().compareTo(s1.getUpdateTime()));
            if (CollectionUtils.isNotEmpty(saveSqlEntityList)) {
                for (SaveSqlEntity saveSql : saveSqlEntityList) {
                    SaveSqlInfoDTO saveSqlInfoDTO = new SaveSqlInfoDTO();
                    BeanUtils.copyProperties(saveSql, saveSqlInfoDTO);
                    saveSqlList.add(saveSqlInfoDTO);
                }
            }
            folderSaveSqlList.add(folderSaveSql);
        }
        // The group for rows without a folder has a null folder name and is added after the folder
        // groups even when it holds no rows.
        GetSaveSqlResponse.FolderSaveSql notHaveFolderFolderSaveSql = new GetSaveSqlResponse.FolderSaveSql();
        List<SaveSqlInfoDTO> saveSqlList = Lists.newArrayList();
        notHaveFolderFolderSaveSql.setFolderName(null);
        notHaveFolderFolderSaveSql.setSaveSqlList(saveSqlList);
        for (SaveSqlEntity saveSql : notHaveFolderSaveSqlEntities) {
            SaveSqlInfoDTO saveSqlInfoDTO = new SaveSqlInfoDTO();
            BeanUtils.copyProperties(saveSql, saveSqlInfoDTO);
            saveSqlList.add(saveSqlInfoDTO);
        }
        folderSaveSqlList.add(notHaveFolderFolderSaveSql);
        // 有些文件夹是空的，也需要加入
        Set<String> saveSqlFolderNameSet = haveFolderSaveSqlMap.keySet();
        // With an empty search this adds folders that exist in the folder table but hold no saved
        // SQL, each with an empty list, after the no-folder group.
        for (String folderName : folderNameSet) {
            if (!saveSqlFolderNameSet.contains(folderName)) {
                GetSaveSqlResponse.FolderSaveSql folderSaveSql = new GetSaveSqlResponse.FolderSaveSql();
                folderSaveSql.setFolderName(folderName);
                folderSaveSql.setSaveSqlList(Lists.newArrayList());
                folderSaveSqlList.add(folderSaveSql);
            }
        }
        return response;
    }

    /**
     * Builds a name from the current minute in yyyy-MM-dd HH:mm form and adds a "(n)" counter when
     * names starting with that minute already exist. The first id argument is matched as warehouse
     * id or as cluster id depending on useCSDArch.
     */
    private String generateSaveSqlName(String warehouseId, String userName, Date now, boolean useCSDArch) {
        String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now);
        // The same rows as checkName reads: those of the warehouse, or of the cluster.
        Set<String> sqlNames = Optional.ofNullable(useCSDArch
                        ? this.saveSqlRepository.findNameByWarehouseIdAndUserName(warehouseId, userName)
                        : this.saveSqlRepository.findNameByClusterIdAndUserName(warehouseId, userName)).orElse(new HashSet<>())
                .stream().filter(sn -> Objects.nonNull(sn) && sn.startsWith(nowTime)).collect(Collectors.toSet());
        StringBuilder saveSqlName = new StringBuilder(nowTime);
        // With no name yet for this minute, the bare minute string is returned.
        if (CollectionUtils.isNotEmpty(sqlNames)) {
            int maxSerialNum = 0;
            Pattern pattern = Pattern.compile("\\((\\d+)\\)");
            for (String sqlName : sqlNames) {
                Matcher matcher = pattern.matcher(sqlName);
                // find takes the first "(digits)" anywhere in the name; a name without one counts
                // as 0. For example, names T and T(2) give a max of 2 and the result T(3); T alone
                // gives T(1).
                if (matcher.find()) {
                    int serialNum = Integer.parseInt(matcher.group(1));
                    maxSerialNum = Math.max(serialNum, maxSerialNum);
                }
            }
            saveSqlName.append("(").append(++maxSerialNum).append(")");
        }
        return saveSqlName.toString();
    }

    /**
     * Fallback used by updateSaveSql when the row to update does not exist: the exec id and key
     * must be non-blank, then the request's same-named properties are copied into a create
     * request. The new row gets a generated name and folder check exactly as createSaveSql applies
     * them.
     */
    private AddSaveSqlResponse createSaveSqlWhenUpdatedSqlNotExists(UpdateSaveSqlRequest request) throws Exception {
        if (StringUtils.isBlank(request.getExecId()) || StringUtils.isBlank(request.getKey())) {
            log.error("Create save sql when update it error, execId or key is invalid, execId={}, key={}",
                    request.getExecId(), request.getKey());
            throw new ParameterException("Create save sql when update it error, execId or key is invalid.");
        }
        log.warn("The save sql {} not exists, create it. request={}", request.getId(), JSON.toJSONString(request));
        CreateSaveSqlRequest createSaveSqlRequest = new CreateSaveSqlRequest();
        BeanUtils.copyProperties(request, createSaveSqlRequest);
        return this.createSaveSql(createSaveSqlRequest);
    }

    /**
     * 字符串str是否以suffix结尾，忽略大小写
     */
    private boolean endsWithIgnoreCase(String str, String suffix) {
        // A null string or suffix counts as not matching rather than throwing.
        if (str == null || suffix == null) {
            return false;
        }
        // Both sides are lowercased, so "A.SQL", "a.sql" and "a.Sql" all end with ".SQL".
        return str.toLowerCase().endsWith(suffix.toLowerCase());
    }

    /**
     * Stores each regular-looking entry of one sample directory as one query row of the given
     * type. A path flagged by the security check is rejected with a RuntimeException, which
     * initSampleDataQuerySql catches and reports as false.
     */
    private void readTypeFileByPath(String path, SampleDataTypeEnum type) throws Exception {
        if (AliSecurityUtil.filePathContainsTwoConsecutiveDots(path)) {
            log.error("readTypeFileByPath method's input path don't satisfy Ali security demand. path:{}", path);
            throw new RuntimeException("readTypeFileByPath method's input path don't satisfy Ali security demand.");
        }
        File queryPath = new File(path);
        File[] queryFiles = queryPath.listFiles();
        for (File queryFile : queryFiles) {
            // 跳过.开头的隐藏文件
            if (queryFile.getName().startsWith(".")) {
                log.info("Hidden file {} do not need to be read in.", queryFile.getName());
                continue;
            }
            readSqlFileAndWriteToDb(queryFile, type);
        }
    }

    /**
     * Reads a whole file into one row; the file name serves as both save name and description, and
     * the row type is the enum constant's name.
     */
    private void readSqlFileAndWriteToDb(File file, SampleDataTypeEnum type) throws Exception {
        // FileReader decodes with the platform default charset, not a fixed one.
        BufferedReader br = new BufferedReader(new FileReader(file));
        try {
            String query;
            StringBuffer sqlBuffer = new StringBuffer();
            while ((query = br.readLine()) != null) {
                sqlBuffer.append(query);
                // Every line, the last one included, is followed by "\n", so a two-line file is
                // stored as "line1\nline2\n".
                sqlBuffer.append("\n");
            }
            TestQuerySqlEntity sqlEntity = new TestQuerySqlEntity();
            sqlEntity.setSqlStatement(sqlBuffer.toString());
            sqlEntity.setSaveName(file.getName());
            sqlEntity.setDescription(file.getName());
            sqlEntity.setType(type.name());
            this.querySqlRepository.save(sqlEntity);
        } finally {
            try {
                // A failure while closing is only logged, so it never hides an exception from
                // reading or saving.
                br.close();
            } catch (Exception e) {
                log.warn("close BufferedReader error {}", e.getMessage());
            }
        }
    }

    private int getOrderByName(String name) {
        String nameNumberStr = name.replaceAll("Q", "").trim();
        // 去掉.及之后的部分，如2.1取2
        int pointIndex = nameNumberStr.indexOf(".");
        if (pointIndex > 0) {
            nameNumberStr = nameNumberStr.substring(0, pointIndex);
        }
        return Integer.valueOf(nameNumberStr);
    }

    /**
     * 检查SQL保存的名字是否已经存在
     *
     * @param sqlSaveName SQL保存的名字
     * @param userSpaceId 用户空间Id
     * @param userName    用户名
     * @param useCSDArch  是否是存算分离架构
     * @throws Exception 异常
     */
    private void checkName(String sqlSaveName, String userSpaceId, String userName, boolean useCSDArch) throws Exception {
        // Names come from warehouse rows under the CSD architecture and from cluster rows
        // otherwise, the same sets generateSaveSqlName reads.
        Set<String> userAllSqlNames;
        if (useCSDArch) {
            userAllSqlNames = this.saveSqlRepository.findNameByWarehouseIdAndUserName(userSpaceId, userName);
        } else {
            userAllSqlNames = this.saveSqlRepository.findNameByClusterIdAndUserName(userSpaceId, userName);
        }
        if (userAllSqlNames.contains(sqlSaveName)) {
            log.error("The sql name {} already exist.", sqlSaveName);
            throw new SqlNameDuplicateException();
        }
    }

    /**
     * 检查SQL文件夹是否存在
     *
     * @param folderName  文件夹名称
     * @param userSpaceId 用户空间Id
     * @param userName    用户名
     * @param useCSDArch  是否是存算分离架构
     * @throws Exception 异常
     */
    private void checkSqlFolder(String folderName, String userSpaceId, String userName, boolean useCSDArch)
            throws Exception {
        // folderName 可以为null或者空字符串
        if (StringUtils.isNotBlank(folderName)) {
            // Folder lookup is scoped the same way as the names: folder name, user-space id and
            // user name must all match.
            Optional<SqlFolderEntity> op;
            if (useCSDArch) {
                op = this.sqlFolderRepository.findByFolderNameAndWarehouseIdAndUserName(folderName, userSpaceId,
                        userName);
            } else {
                op = this.sqlFolderRepository.findByFolderNameAndClusterIdAndUserName(folderName, userSpaceId, userName);
            }
            if (!op.isPresent()) {
                log.error("The sql folder {} not exists.", folderName);
                throw new ParameterException("The sql folder not exists.");
            }
        }
    }
}
