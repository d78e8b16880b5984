package com.evratia.cloud.studio.common.sqls;

import java.util.ArrayList;
import java.util.List;

public class SqlSplitter {

    /**
     * A null script throws NullPointerException at the length check.
     */
    public static List<String> splitSqlScript(String sqlScript) {
        List<String> sqlStatements = new ArrayList<>();
        StringBuilder currentStatement = new StringBuilder();
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        boolean inBackQuote = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;

        for (int i = 0; i < sqlScript.length(); i++) {
            char currentChar = sqlScript.charAt(i);
            // '\0' stands in past the end, so the two-character tests never read beyond the
            // script.
            char nextChar = (i + 1 < sqlScript.length()) ? sqlScript.charAt(i + 1) : '\0';

            // 检查注释
            if (!inBlockComment && !inSingleQuote && !inDoubleQuote && !inBackQuote && currentChar == '#') {
                // '#' starts a line comment wherever it appears outside quotes and block comments,
                // so the rest of that line is dropped.
                inLineComment = true;
            } else if (!inBlockComment && !inSingleQuote && !inDoubleQuote && !inBackQuote && currentChar == '-' && nextChar == '-') {
                inLineComment = true;
                // Skipping the second dash keeps it from being read again; the comment lasts until
                // the next CR or LF.
                i++;  // 跳过下一个字符
            } else if (inLineComment && (currentChar == '\n' || currentChar == '\r')) {
                // The character that ends the line comment is not appended.
                inLineComment = false;
            } else if (!inLineComment) {
                if (!inSingleQuote && !inDoubleQuote && !inBackQuote && currentChar == '/' && nextChar == '*') {
                    inBlockComment = true;
                    i++;  // 跳过下一个字符
                } else if (inBlockComment && currentChar == '*' && nextChar == '/') {
                    // Consuming the slash keeps it from starting a new token; neither delimiter
                    // appears in the output.
                    inBlockComment = false;
                    i++;  // 跳过下一个字符
                } else if (!inBlockComment) {
                    // 检查引号
                    if ((inSingleQuote || inDoubleQuote) && currentChar == '\\' && i + 1 < sqlScript.length()) {
                        // A backslash inside a string literal escapes the next character, e.g. \'.
                        currentStatement.append(currentChar).append(nextChar);
                        // Escapes count only inside single or double quotes; inside backticks a
                        // backslash is an ordinary character.
                        i++;
                    } else if (!inDoubleQuote && !inBackQuote && currentChar == '\'') {
                        // Toggling keeps a doubled quote balanced: in 'it''s' the state goes off
                        // and on again, so the literal stays open until the final quote.
                        inSingleQuote = !inSingleQuote;
                        currentStatement.append(currentChar);
                    } else if (!inSingleQuote && !inBackQuote && currentChar == '"') {
                        inDoubleQuote = !inDoubleQuote;
                        currentStatement.append(currentChar);
                    } else if (!inSingleQuote && !inDoubleQuote && currentChar == '`') {
                        inBackQuote = !inBackQuote;
                        currentStatement.append(currentChar);
                    } else if (!inSingleQuote && !inDoubleQuote && !inBackQuote && currentChar == ';') {
                        // "select 1; select 2" yields "select 1" and "select 2"; the semicolon is
                        // not kept.
                        sqlStatements.add(currentStatement.toString().trim());
                        currentStatement.setLength(0);  // 清空StringBuilder
                    } else {
                        currentStatement.append(currentChar);
                    }
                }
            }
        }

        // Trailing text without a final semicolon still becomes a statement.
        if (currentStatement.length() > 0) {
            sqlStatements.add(currentStatement.toString().trim());
        }

        // Remove any empty statements
        sqlStatements.removeIf(e -> e.trim().isEmpty());

        return sqlStatements;
    }
}
