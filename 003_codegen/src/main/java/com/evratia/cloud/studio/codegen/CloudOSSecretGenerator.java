package com.evratia.cloud.studio.codegen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

public class CloudOSSecretGenerator {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
             System.err.println("Usage: CloudOSSecretGenerator <akSkYamlPath> <outputDir>");
             return;
        }

        String yamlPath = args[0];
        String outputDir = args[1];
        Path inputPath = Paths.get(yamlPath);
        // The output path mirrors the package declared in genCode, so the generated class compiles
        // where javac expects it.
        Path outputPath = Paths.get(outputDir, "com/evratia/cloud/studio/common/constans/CloudOSSSecretConstants.java");

        // Lines are joined with an escaped newline so the content fits into a single Java string literal;
        // backslashes and double quotes in each line are escaped for that literal
        String yamlContent = String.join("\\n", Files.readAllLines(inputPath, StandardCharsets.UTF_8).stream()
                .map(line -> line.replace("\\", "\\\\").replace("\"", "\\\"")).collect(Collectors.toList()));

        String codeContent = genCode(yamlContent);

        // Files.write creates or truncates the target but not its parent directories, so the
        // constans package directory must already exist under outputDir.
        Files.write(outputPath, codeContent.getBytes());
    }

    private static String genCode(String yamlContent) {
        // The YAML goes in as a format argument, so any '%' it contains is copied literally.
        return String.format("package com.evratia.cloud.studio.common.constans;\n\n" +
                        "public class CloudOSSSecretConstants {\n" +
                        "    public static final String AS_SK_CONTENT = \"%s\";\n" +
                        "}\n", yamlContent);
    }
}
