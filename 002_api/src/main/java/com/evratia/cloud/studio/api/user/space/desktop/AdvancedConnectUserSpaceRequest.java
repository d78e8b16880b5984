/*
 * Holds cluster login parameters: general connection info plus optional SSH settings. validParam
 * rejects unusable input by throwing, and clonePwdMaskObject returns a separate copy in which any
 * non-blank passwords and passphrase are replaced by a fixed mask. Chained accessors make the
 * setters return this.
 */
package com.evratia.cloud.studio.api.user.space.desktop;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AdvancedConnectUserSpaceRequest {
    
    private DorisConnInfo general;
    private ConnSSHInfo ssh;

    public void validParam() throws Exception {
        // All messages share one prefix, and the checks stop at the first failure, so only one
        // reason is reported; general is checked for null before any of its fields are read.
        Function<String, Exception> validFail = reason -> new Exception("The cluster login param is invalid: " + reason);
        if (general == null) {
            throw validFail.apply("general is null");
        }
        if (StringUtils.isEmpty(general.getHost())) {
            throw validFail.apply("host is empty");
        }
        // Only negative ports fail, so 0 and values above 65535 are accepted here.
        if (general.getPort() < 0) {
            throw validFail.apply("port is illegal");
        }
        if (StringUtils.isEmpty(general.getUser())) {
            throw validFail.apply("user is empty");
        }
    }

    /**
     * Returns null for null input; otherwise it builds new info objects field by field, so the
     * copy shares no nested object with the source.
     */
    public static AdvancedConnectUserSpaceRequest clonePwdMaskObject(AdvancedConnectUserSpaceRequest req) {
        if (req == null) {
            return null;
        }
        
        AdvancedConnectUserSpaceRequest obj = new AdvancedConnectUserSpaceRequest();

        if (req.getGeneral() != null) {
            DorisConnInfo info = new DorisConnInfo()
                .setHost(req.getGeneral().getHost())
                .setPort(req.getGeneral().getPort())
                .setUser(req.getGeneral().getUser())
                .setHttpPort(req.getGeneral().getHttpPort());
            // A blank or null password leaves the copy's password unset, so the mask only shows
            // that a password was given.
            if (StringUtils.isNoneBlank(req.getGeneral().getPassword())) {
                info.setPassword("******");
            }
            obj.setGeneral(info);
        }

        if (req.getSsh() != null) {
            ConnSSHInfo ssh = new ConnSSHInfo()
                .setUseSSH(req.getSsh().isUseSSH())
                .setHost(req.getSsh().getHost())
                .setPort(req.getSsh().getPort())
                .setAuthMethod(req.getSsh().getAuthMethod())
                .setUsername(req.getSsh().getUsername())
                .setPrivateKey(req.getSsh().getPrivateKey());
            if (StringUtils.isNoneBlank(req.getSsh().getPassword())) {
                ssh.setPassword("******");
            }
            if (StringUtils.isNoneBlank(req.getSsh().getPassphrase())) {
                ssh.setPassphrase("******");
            }
            obj.setSsh(ssh);
        }

        return obj;
    }
}
