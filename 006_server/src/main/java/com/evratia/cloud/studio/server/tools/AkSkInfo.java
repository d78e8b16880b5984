/*
 * Lombok data holder for two string fields, with getters, setters, equality and both constructors.
 */
package com.evratia.cloud.studio.server.tools;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ak sk info
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AkSkInfo {
    private String ak;

    private String sk;
}
