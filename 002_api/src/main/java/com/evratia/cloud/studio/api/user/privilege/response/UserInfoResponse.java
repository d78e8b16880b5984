package com.evratia.cloud.studio.api.user.privilege.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserInfoResponse implements Serializable {
}
