/*
 * Tests the generator that turns a YAML file into a Java constants class. Each test writes its
 * input into a fresh JUnit temp dir, runs the generator's main with the YAML path and an output
 * root, then reads CloudOSSSecretConstants.java back from the package folder.
 */
package com.evratia.cloud.studio.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudOSSecretGeneratorTest {
    @TempDir
    Path dir;

    /** Runs the generator on the given YAML and answers the Java file it writes. */
    private String generate(String yamlContent) throws Exception {
        Path yaml = Files.write(dir.resolve("aksk.yaml"), yamlContent.getBytes(StandardCharsets.UTF_8));
        // The package directory is created here first, so the path exists whether or not the
        // generator makes it.
        Path pkg = Files.createDirectories(dir.resolve("out/com/evratia/cloud/studio/common/constans"));

        CloudOSSecretGenerator.main(new String[] {yaml.toString(), dir.resolve("out").toString()});

        return new String(Files.readAllBytes(pkg.resolve("CloudOSSSecretConstants.java")), StandardCharsets.UTF_8);
    }

    @Test
    void writesConstantsFileFromYaml() throws Exception {
        // Two YAML lines become one Java literal joined by a \n escape; the trailing newline is
        // dropped and the percent sign is kept as is.
        String code = generate("ak: a1\nsk: s%2\n");
        assertTrue(code.startsWith("package com.evratia.cloud.studio.common.constans;"));
        assertTrue(code.contains("public static final String AS_SK_CONTENT = \"ak: a1\\nsk: s%2\";"), code);
    }

    @Test
    void escapesQuotesAndBackslashesOfYaml() throws Exception {
        // Each quote must come out as \" and the backslash in C:\dir doubled, so the literal
        // compiles back to the same text.
        String code = generate("name: \"a b\"\npath: C:\\dir\n");
        assertTrue(code.contains("AS_SK_CONTENT = \"name: \\\"a b\\\"\\npath: C:\\\\dir\";"), code);
    }

    @Test
    void missingArgumentsWriteNothing() throws Exception {
        // With only one argument, main must return without throwing and write nothing, leaving the
        // temp dir empty.
        CloudOSSecretGenerator.main(new String[] {dir.toString()});
        assertEquals(0, Files.list(dir).count());
    }
}
