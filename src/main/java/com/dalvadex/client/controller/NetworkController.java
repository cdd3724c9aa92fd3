/*
 * Lets the user edit a list of server addresses in a dialog, loading it through ReadNetWorkData in
 * init(), which must run first because it fills networkView. Additions are saved only when the
 * dialog closes, but deletions are saved at once. Closing also asks the login controller to reload
 * its addresses.
 */
package com.dalvadex.client.controller;

import com.dalvadex.client.core.BaseDialogController;
import com.dalvadex.client.core.FXMLDialog;
import com.dalvadex.client.util.ReadNetWorkData;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

public class NetworkController extends BaseDialogController {

    private ReadNetWorkData netWorkData = new ReadNetWorkData();

    private ObservableList<String> strList;

    @FXML
    TextField IP;

    @FXML
    ListView<String> networkView;

    @FXML
    Label message;

    @Override
    public void setDialog(FXMLDialog dialog) {
        this.dialog = dialog;
    }

    public void init() {
        String[] strs = netWorkData.readCustomData();
        strList = FXCollections.observableArrayList(strs);
        networkView.setItems(strList);
    }


    @FXML
    public void closeNetwork() {
        dialog.close();
        strList = networkView.getItems();
        netWorkData.putData(strList);
        screens.loginController().reloadNetWord();
    }

    @FXML
    public void addNetwork() {
        String ip = IP.getText();
        // An entry is accepted only when it is non-empty and has a colon after its first
        // character: "host:8080" passes, while ":8080" and "host" are rejected. Accepted entries
        // go to the top.
        if(!"".equals(ip) && ip.indexOf(":")>0){
            networkView.getItems().add(0,ip);
            strList = FXCollections.observableArrayList(ip);
            message.setText(resourceBundle.getString("static.ip.ok"));
            IP.setText("");
        }else{
            message.setText(resourceBundle.getString("static.ip.message"));
        }
    }

    @FXML
    public void delNetwork() {
        int index = networkView.getSelectionModel().getSelectedIndex();
        // An index of -1 means no row is selected, so nothing is removed or saved.
        if(index==-1) {
            message.setText(resourceBundle.getString("static.del.message"));
            return;
        }
        networkView.getItems().remove(index);
        netWorkData.putData(networkView.getItems());
        message.setText(resourceBundle.getString("static.del.ok"));

    }
}
