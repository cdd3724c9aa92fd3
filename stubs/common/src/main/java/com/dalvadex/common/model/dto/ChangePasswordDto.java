// Stand-in for the maker's library com.dalvadex.common: a user's password change.
package com.dalvadex.common.model.dto;

import lombok.Data;

@Data
public class ChangePasswordDto {

    private int userId;

    private String oldPassword;

    private String newPassword;
}
