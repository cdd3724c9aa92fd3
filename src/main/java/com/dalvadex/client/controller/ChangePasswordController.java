/*
 * Changes the logged-in user's password from a dialog form. A mouse click on save trims the three
 * fields, requires all of them to be non-empty and the new one to match the confirmation, then
 * encrypts old and new with Encryptor and sends them with the user ID. The request runs on the
 * calling JavaFX thread. The message label then either shows success and the fields are cleared,
 * or shows a text chosen by the server's result.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.manager.UserDataManager;
import com.dalvadex.common.model.dto.ChangePasswordDto;
import com.dalvadex.common.model.rest.RestResponse;
import com.dalvadex.common.util.Encryptor;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordController extends BaseDialogController {
    private final static Logger LOGGER = LoggerFactory.getLogger(ChangePasswordController.class);

    @FXML
    public Label message;

    public TextField newPassword;
    public TextField oldPassword;
    public TextField confirmPassword;
    public Button save;

    @Resource
    private UserDataManager userDataManager;

    @Override
    public void start() {
        super.start();
        initButton();
    }

    private void initButton() {
        // Only a mouse click saves; pressing the button from the keyboard does not trigger it.
        save.setOnMouseClicked(event -> savePassWord());
    }

    private void savePassWord() {
        message.setText(null);
        int userId = userDataManager.getUserId();
        String oldPassword = this.oldPassword.getText().trim();
        String newPassword = this.newPassword.getText().trim();
        String confirmPassword = this.confirmPassword.getText().trim();

        // check password empty
        if (StringUtils.isEmpty(oldPassword) || StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(confirmPassword)) {
            message.setText(resourceBundle.getString("PasswordCanNotBeEmpty"));
            return;
        }
        // Compared after trimming, so "abc " and "abc" match.
        if (!newPassword.equals(confirmPassword)) {
            message.setText(resourceBundle.getString("NewAndConfirmPasswordNotSame"));
            return;
        }

        oldPassword = Encryptor.encrypt(oldPassword);
        newPassword = Encryptor.encrypt(newPassword);
        ChangePasswordDto changePasswordDto = new ChangePasswordDto();
        changePasswordDto.setUserId(userId);
        changePasswordDto.setOldPassword(oldPassword);
        changePasswordDto.setNewPassword(newPassword);

        RestResponse restResponse = userDataManager.changePassword(changePasswordDto);
        if (restResponse.isSuccess()) {
            message.setText(resourceBundle.getString("success"));
            this.oldPassword.setText("");
            this.newPassword.setText("");
            this.confirmPassword.setText("");
        } else {
            // The server's result is used as a bundle key; a key missing from the bundle makes
            // getString throw MissingResourceException.
            message.setText(resourceBundle.getString(restResponse.getResult()));
        }
    }
}
