/*
 * Returns a set of role name and ARN pairs. The nested IamArnInfo defines equals and hashCode by
 * hand, so a HashSet keeps one entry per distinct pair and treats a null field as matching only
 * another null.
 */
package com.evratia.cloud.studio.api.integration.response;

import java.io.Serializable;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IamArnResponse implements Serializable {

    private Set<IamArnInfo> arns;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class IamArnInfo implements Serializable {
        private String roleName;
        private String arn;

        /**
         * Adds the two field hashes, with a null field counting as 0. Equal objects therefore
         * always hash alike. Swapping the same two strings between roleName and arn gives the same
         * sum but still compares unequal.
         */
        @Override
        public int hashCode() {
            int hashCode = 0;
            if (roleName != null) {
                hashCode += roleName.hashCode();
            }
            if (arn != null) {
                hashCode += arn.hashCode();
            }
            return hashCode;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (other == null) {
                return false;
            }

            // Both fields must match, either as equal strings or as both null; any object that is
            // not an IamArnInfo is unequal.
            if (other instanceof IamArnInfo) {
                IamArnInfo otherObj = (IamArnInfo) other;
                if (this.roleName != null) {
                    if (!this.roleName.equals(otherObj.getRoleName())) {
                        return false;
                    }
                } else {
                    if (null != otherObj.getRoleName()) {
                        return false;
                    }
                }
                if (this.arn != null) {
                    if (!this.arn.equals(otherObj.getArn())) {
                        return false;
                    }
                } else {
                    if (null != otherObj.getArn()) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }
}
