/*
 * Holds shared, program-wide constants: a version string, one SnakeYAML DumperOptions instance set
 * up once when the class loads, system catalog and schema names, column type names, SQL sample
 * names and reason codes for a missing query profile. The static blocks run in source order at
 * class load, so the YAML options and the three type collections are filled before any caller can
 * read them. The collections are public, non-final and mutable, so every reader shares whatever
 * state they hold.
 */
package com.evratia.cloud.studio.common.constans;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;

public class Constants {
  // version
  public static final String STUDIO_VERSION = "v4.3.0-rc12";

  /**
   * Throwing here blocks instantiation even through reflection, so the class only serves static
   * members.
   */
  private Constants() {
    throw new UnsupportedOperationException();
  }

  // YAML parser Setting
  public static final DumperOptions OPTIONS = new DumperOptions();

  static {
    // BLOCK writes nested maps and lists as indented lines rather than inline braces, and PLAIN
    // leaves scalars unquoted where YAML allows it; the instance is mutable and shared, so any
    // later setter call changes the output for every dumper using it.
    OPTIONS.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    OPTIONS.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
    OPTIONS.setPrettyFlow(false);
  }

  // cluster trial name
  public static final String CLUSTER_TRIAL = "Cluster_Trial";

  // system database
  public static final String INTERNAL_CATALOG = "internal";

  public static final String INFORMATION_SCHEMA = "information_schema";
  public static final String MYSQL_SCHEMA = "mysql";

  public static final String INTERNAL_SCHEMA = "__internal_schema";

  public static final String METADATA_NAME_IDS_TABLE = "metadata_name_ids";

  // define type const
  public static final String BIT_TYPE = "BIT";
  public static final String DATE_TYPE = "DATE";
  public static final String TIME_TYPE = "TIME";
  public static final String DATETIME_TYPE = "DATETIME";
  public static final String DATEV2_TYPE = "DATEV2";
  public static final String DATETIMEV2_TYPE = "DATETIMEV2";

  public static final String BIGINT_TYPE = "BIGINT";
  public static final String LARGEINT_TYPE = "LARGEINT";
  public static final String FLOAT_TYPE = "FLOAT";
  public static final String DOUBLE_TYPE = "DOUBLE";
  public static final String DECIMAL_TYPE = "DECIMAL";

  public static final String STRING_TYPE = "STRING";
  public static final String VARCHAR_TYPE = "VARCHAR";
  public static final String CHAR_TYPE = "CHAR";


  /**
   * The literals equal DATE_TYPE, DATETIME_TYPE, DATEV2_TYPE and DATETIMEV2_TYPE but do not
   * reference them, so renaming a constant leaves this set unchanged; TIME is not a member.
   */
  public static Set<String> dorisDateTypeList;

  static {
    dorisDateTypeList = Sets.newHashSet();

    dorisDateTypeList.add("DATE");
    dorisDateTypeList.add("DATETIME");
    dorisDateTypeList.add("DATEV2");
    dorisDateTypeList.add("DATETIMEV2");
  }

  // sql samples
  public static final String SSB_SQL_NAME = "SSB-FLAT";
  public static final String TPCH_SQL_NAME = "TPC-H";
  public static final String CLICKBENCH_SQL_NAME = "ClickBench";
  public static final String GITHUB_EVENT_SQL_NAME = "GitHub Event";

  /**
   * An ordered list holding the same strings as BIGINT_TYPE through DECIMAL_TYPE; a lookup is a
   * linear contains over five entries.
   */
  public static List<String> dorisComplexNumberTypeList;

  static {
    dorisComplexNumberTypeList = Lists.newArrayList();

    dorisComplexNumberTypeList.add("BIGINT");
    dorisComplexNumberTypeList.add("LARGEINT");
    dorisComplexNumberTypeList.add("FLOAT");
    dorisComplexNumberTypeList.add("DOUBLE");
    dorisComplexNumberTypeList.add("DECIMAL");
  }

  public static List<String> dorisStringCompatTypeList;

  static {
    // Double-brace initialization creates an anonymous ArrayList subclass; it still behaves as an
    // ordinary list for add, contains and iteration.
    dorisStringCompatTypeList = new ArrayList<String>(){{
      add("STRING");
      add("VARCHAR");
      add("CHAR");
    }};
  }

  // not query profile reason
  public static final String NO_PROFILE_BY_UN_SUPPORTED_SQL = "NoProfile.UnSupportedSql";
  /**
   * These codes are stored in QueryHistoryEntity.noProfileReason, which picks between the first
   * two when it back-fills older rows.
   */
  public static final String NO_PROFILE_BY_SQL_EXECUTE_FAIL = "NoProfile.SqlExecuteFail";
  public static final String NO_PROFILE_BY_EXCHANGE_TRACE_ID_FAIL = "NoProfile.ExchangeTraceIdFail";
}
