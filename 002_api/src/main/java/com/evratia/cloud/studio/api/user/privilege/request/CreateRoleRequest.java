package com.evratia.cloud.studio.api.user.privilege.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateRoleRequest implements Serializable {
}
