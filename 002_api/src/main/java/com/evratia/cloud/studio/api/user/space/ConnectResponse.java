/*
 * Serializable pair of a token name and a token value.
 */
package com.evratia.cloud.studio.api.user.space;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ConnectResponse implements Serializable {

    private String tokenName;
    private String tokenValue;
}
