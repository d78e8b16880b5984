/*
 * Resolves, at bean startup, the key pair for sample data object storage and exposes it through
 * getters. Enterprise space types and runs with no embedded YAML take the pair from configuration.
 * Otherwise the YAML is parsed, and the suite for the configured provider wins, falling back to
 * configuration. Every path ends in one lambda that stores both values and logs the secret masked.
 */
package com.evratia.cloud.studio.common.conf;

import com.evratia.cloud.studio.common.exception.ParameterException;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Component
public class SampleDataOSSecretResolver {

    private static final Logger log = LoggerFactory.getLogger(SampleDataOSSecretResolver.class);


    private String finalAk;

    private String finalSk;


    @PostConstruct
    public void init() throws Exception {

        // Stores the pair and logs the secret as its first four characters plus six stars, e.g.
        // "abcd1234" becomes "abcd******"; secrets shorter than four characters log only six
        // stars.
        BiConsumer<String, String> acceptAkSk = (ak, sk) -> {
            this.finalAk = ak;
            this.finalSk = sk;
            String skMask;
            if (sk.length() < 4) skMask = StringUtils.repeat("*", 6);
            else skMask = sk.substring(0, 4) + StringUtils.repeat("*", 6);
            log.info("Resolved sample data OS ak/sk: ak={}, sk={}", ak, skMask);
        };


        // Missing conf values become empty strings, so the fallback paths store "" rather than
        // null.
        String akFromConfFile = ConfOptions.CLOUD_PROVIDER_SAMPLE_DATA_AK.valueOptional().orElse("");
        String skFromConfFile = ConfOptions.CLOUD_PROVIDER_SAMPLE_DATA_SK.valueOptional().orElse("");

        if (ConfOptions.SPACE_TYPE.value().isEnterpriseFamily()) {
            acceptAkSk.accept(akFromConfFile, skFromConfFile);
            return;
        }

        /**
         * If an ak/sk yaml has been injected into the code, use it;
         * otherwise read ak/sk from the conf file
         */
        String akSkYaml = "";

        if (StringUtils.isBlank(akSkYaml)) {
            log.info("Not any ak/sk injected into code, Load sample data ak/sk from conf file.");
            acceptAkSk.accept(akFromConfFile, skFromConfFile);
            return;
        }

        Yaml yaml = new Yaml();
        // Expects a top-level suites list whose entries carry provider, ak and sk keys.
        Suites suites = yaml.loadAs(akSkYaml, Suites.class);
        // The provider name is required only on this path; a missing value throws, which fails
        // bean initialization.
        String provideName = ConfOptions.CLOUD_PROVIDER_NAME.valueOptional().orElseThrow(() -> new ParameterException("PROVIDER_NAME should not be null"));

        // The first case-insensitive provider match wins, and later duplicates are ignored.
        Optional<Suite> matchSuite = suites.getSuites().stream().filter(suite -> provideName.equalsIgnoreCase(suite.getProvider())).findFirst();
        if (matchSuite.isPresent()) {
            acceptAkSk.accept(matchSuite.get().getAk(), matchSuite.get().getSk());
        } else {
            log.info("No matched provider({}) found in injected codes, Load sample data ak/sk from conf file.", provideName);
            acceptAkSk.accept(akFromConfFile, skFromConfFile);
        }

    }


    /**
     * Null until init has run.
     */
    public String getAK() {
        return this.finalAk;
    }

    public String getSK() {
        return this.finalSk;
    }


    @Data
    public static class Suite {
        private String provider;
        private String ak;
        private String sk;
    }

    @Data
    public static class Suites {
        private List<Suite> suites;
    }

}
