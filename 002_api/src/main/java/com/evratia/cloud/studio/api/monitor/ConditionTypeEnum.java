package com.evratia.cloud.studio.api.monitor;

/**
 * Comparison and logical operators, each carrying a code symbol, a Chinese phrase and an English
 * phrase for rendering a condition as text.
 */
public enum ConditionTypeEnum {
    Greater(">","大于"," greater than "),
    GreaterEqual(">=","大于等于"," greater than or equal "),
    Less("<","小于"," less than "),
    LessEqual("<=","小于等于"," less than or equal "),
    Equal("==","等于"," equal "),
    NotEqual("!=","不等于"," not equal "),
    And("and"," 且 "," and "),
    Or("or"," 或 "," or ");

    private String symbol;
    private String semanticsZh;
    private String semanticsEn;
    /**
     * Arguments map to symbol, Chinese phrase and English phrase; the English phrases are
     * space-padded so they can be concatenated directly.
     */
    ConditionTypeEnum(String symbol,String result,String resultEn){
        this.symbol = symbol;
        this.semanticsZh = result;
        this.semanticsEn = resultEn;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSemanticsZh() {
        return semanticsZh;
    }

    public String getSemanticsEn() {
        return semanticsEn;
    }
}
