/*
 * Returns the stored sample-data query statements in four groups, SSB-FLAT, TPC-H, ClickBench and
 * GitHub Event, always in that order. For each group it loads TestQuerySqlRepository rows of the
 * matching SampleDataTypeEnum type, either all of them or, with a non-empty search string, the
 * name, description and statement search results concatenated. Every row is copied into a
 * SaveSqlInfoDTO with its description blanked. The last three groups also get a numeric order
 * parsed from the query name by getOrderByName and are sorted by it, while SSB-FLAT rows keep the
 * order the repository returned.
 */
package com.evratia.cloud.studio.server.impl;

import com.evratia.cloud.studio.api.integration.SampleDataTypeEnum;
import com.evratia.cloud.studio.api.savesql.response.GetSaveSqlsResponse;
import com.evratia.cloud.studio.api.savesql.response.SaveSqlInfoDTO;
import com.evratia.cloud.studio.common.auth.TokenUtil;
import com.evratia.cloud.studio.common.dao.TestQuerySqlRepository;
import com.evratia.cloud.studio.common.pojo.TestQuerySqlEntity;
import com.evratia.cloud.studio.server.SampleDataService;

import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SampleDataServiceImpl implements SampleDataService {
    @Autowired
    private TestQuerySqlRepository testQuerySqlRepository;

    /**
     * Each group is added even when it has no rows, so the response always holds four groups, some
     * possibly with empty lists.
     */
    @Override
    public GetSaveSqlsResponse getSampleDataQuerySqls(String search) {
        TokenUtil.getCurrentUserKey();
        GetSaveSqlsResponse response = new GetSaveSqlsResponse();

        List<GetSaveSqlsResponse.SampleDataSqls> sampleDataSqls = Lists.newArrayList();
        // SSB-Flat
        List<TestQuerySqlEntity> ssbQuerySqls;
        // A null or empty search string returns every row of the type instead of running the three
        // field searches.
        if (StringUtils.isEmpty(search)) {
            ssbQuerySqls = testQuerySqlRepository.getByType(SampleDataTypeEnum.SsbFlat.name());
        } else {
            // Name, description and statement matches are appended in turn; the later two searches
            // leave out the rows an earlier one found, so a query matching several fields appears once.
            ssbQuerySqls = Lists.newArrayList();
            ssbQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchName(SampleDataTypeEnum.SsbFlat.name(), search));
            ssbQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchDescription(SampleDataTypeEnum.SsbFlat.name(),
                    search));
            ssbQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchSqlStatement(SampleDataTypeEnum.SsbFlat.name(),
                    search));
        }
        List<SaveSqlInfoDTO> ssbSqlInfos = Lists.newArrayList();
        ssbQuerySqls.forEach(ssbQuerySql -> {
            SaveSqlInfoDTO ssbSqlInfo = new SaveSqlInfoDTO();
            BeanUtils.copyProperties(ssbQuerySql, ssbSqlInfo);
            // The description is cleared after copying, so stored descriptions never reach the
            // response even though the search still matches on them.
            ssbSqlInfo.setDescription("");
            ssbSqlInfos.add(ssbSqlInfo);
        });
        // The display label here is a fixed string and differs from the enum name used for the
        // lookup.
        GetSaveSqlsResponse.SampleDataSqls ssbSqls = new GetSaveSqlsResponse.SampleDataSqls("SSB-FLAT", ssbSqlInfos);
        sampleDataSqls.add(ssbSqls);

        // TPC-H
        List<TestQuerySqlEntity> tpchQuerySqls;
        if (StringUtils.isEmpty(search)) {
            tpchQuerySqls = testQuerySqlRepository.getByType(SampleDataTypeEnum.TpcH.name());
        } else {
            tpchQuerySqls = Lists.newArrayList();
            tpchQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchName(SampleDataTypeEnum.TpcH.name(), search));
            tpchQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchDescription(SampleDataTypeEnum.TpcH.name(),
                    search));
            tpchQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchSqlStatement(SampleDataTypeEnum.TpcH.name(),
                    search));
        }
        List<SaveSqlInfoDTO> tpchSqlInfos = Lists.newArrayList();
        tpchQuerySqls.forEach(tpchQuerySql -> {
            SaveSqlInfoDTO tpchSqlInfo = new SaveSqlInfoDTO();
            BeanUtils.copyProperties(tpchQuerySql, tpchSqlInfo);
            // Sort by order
            tpchSqlInfo.setOrder(getOrderByName(tpchSqlInfo.getSaveName()));
            tpchSqlInfo.setDescription("");
            tpchSqlInfos.add(tpchSqlInfo);
        });
        // Collections.sort uses the DTO's natural ordering and is stable, so entries that compare
        // equal keep their search-result order.
        Collections.sort(tpchSqlInfos);
        GetSaveSqlsResponse.SampleDataSqls tpchSqls = new GetSaveSqlsResponse.SampleDataSqls("TPC-H", tpchSqlInfos);
        sampleDataSqls.add(tpchSqls);

        // ClickBench
        List<TestQuerySqlEntity> clickbenchQuerySqls;
        if (StringUtils.isEmpty(search)) {
            clickbenchQuerySqls = testQuerySqlRepository.getByType(SampleDataTypeEnum.ClickBench.name());
        } else {
            clickbenchQuerySqls = Lists.newArrayList();
            clickbenchQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchName(SampleDataTypeEnum.ClickBench.name(),
                    search));
            clickbenchQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchDescription(
                    SampleDataTypeEnum.ClickBench.name(), search));
            clickbenchQuerySqls.addAll(
                    testQuerySqlRepository.getByTypeSearchSqlStatement(SampleDataTypeEnum.ClickBench.name(), search));
        }
        List<SaveSqlInfoDTO> clickbenchSqlInfos = Lists.newArrayList();
        clickbenchQuerySqls.forEach(clickbenchQuerySql -> {
            SaveSqlInfoDTO clickbenchSqlInfo = new SaveSqlInfoDTO();
            BeanUtils.copyProperties(clickbenchQuerySql, clickbenchSqlInfo);
            // Sort by order
            clickbenchSqlInfo.setOrder(getOrderByName(clickbenchSqlInfo.getSaveName()));
            clickbenchSqlInfo.setDescription("");
            clickbenchSqlInfos.add(clickbenchSqlInfo);
        });
        Collections.sort(clickbenchSqlInfos);
        GetSaveSqlsResponse.SampleDataSqls clickBenchSqls = new GetSaveSqlsResponse.SampleDataSqls("ClickBench",
                clickbenchSqlInfos);
        sampleDataSqls.add(clickBenchSqls);

        // GithubEvent
        List<TestQuerySqlEntity> githubEventsQuerySqls;
        if (StringUtils.isEmpty(search)) {
            githubEventsQuerySqls = testQuerySqlRepository.getByType(SampleDataTypeEnum.GithubEvent.name());
        } else {
            githubEventsQuerySqls = Lists.newArrayList();
            githubEventsQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchName(
                    SampleDataTypeEnum.GithubEvent.name(), search));
            githubEventsQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchDescription(
                    SampleDataTypeEnum.GithubEvent.name(), search));
            githubEventsQuerySqls.addAll(testQuerySqlRepository.getByTypeSearchSqlStatement(
                    SampleDataTypeEnum.GithubEvent.name(), search));
        }
        List<SaveSqlInfoDTO> githubEventsSqlInfos = Lists.newArrayList();
        githubEventsQuerySqls.forEach(githubEventsQuerySql -> {
            SaveSqlInfoDTO githubEventsSqlInfo = new SaveSqlInfoDTO();
            BeanUtils.copyProperties(githubEventsQuerySql, githubEventsSqlInfo);
            // GitHub Event names are parsed the same way as TPC-H and ClickBench names.
            githubEventsSqlInfo.setOrder(getOrderByName(githubEventsSqlInfo.getSaveName()));
            githubEventsSqlInfo.setDescription("");
            githubEventsSqlInfos.add(githubEventsSqlInfo);
        });
        // Sorting happens after the whole list is built, so the order values must be set on every
        // entry first.
        Collections.sort(githubEventsSqlInfos);
        GetSaveSqlsResponse.SampleDataSqls githubEventSqls = new GetSaveSqlsResponse.SampleDataSqls("GitHub Event",
                githubEventsSqlInfos);
        sampleDataSqls.add(githubEventSqls);

        // The response holds only the four grouped lists built above.
        response.setSqls(sampleDataSqls);
        return response;
    }

    /**
     * Turns a query name into its leading integer by removing every "Q", trimming, and cutting at
     * the first dot. For example "Q0.1" becomes "0.1", the dot at index 1 leaves "0", giving 0;
     * "Q12" gives 12.
     */
    private int getOrderByName(String name) {
        // Q0.1
        String nameNumberStr = name.replaceAll("Q", "").trim();
        int pointIndex = nameNumberStr.indexOf(".");
        // The cut happens only when the dot is after the first character, so a name without a dot
        // is parsed whole.
        if (pointIndex > 0) {
            nameNumberStr = nameNumberStr.substring(0, pointIndex);
        }
        // Any remaining non-digit text, or an empty string, makes Integer.valueOf throw
        // NumberFormatException, which fails the whole request.
        return Integer.valueOf(nameNumberStr);
    }
}
