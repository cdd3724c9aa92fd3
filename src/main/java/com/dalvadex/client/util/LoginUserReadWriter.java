/*
 * Stores saved login choices in three text files under a relative "preference" directory:
 * userLoginData.txt, only ever read here, userLoginCustomData.txt, which putUserLoginData writes,
 * and lastLoginUser.txt, which holds the last user name. Lines are comma-separated as user,
 * password, rememberPwd, autoLogin, gateway, with the password encrypted by Encryptor when kept.
 * getUserLoginData reads both files into the shared records list and decrypts the password field
 * in place; putUserLoginData checks that same list, so a put sees users only as of the last read.
 */
package com.dalvadex.client.util;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.dalvadex.common.util.Encryptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class LoginUserReadWriter {

    private final static Logger logger = LoggerFactory.getLogger(LoginUserReadWriter.class);
    private final Charset charset = Charsets.UTF_8;
    private final File file;
    private final File customfile;
    private final File lastLoginFile;
    /**
     * Filled by getUserLoginData and handed out as is, so a caller's list is cleared and refilled
     * by the next read.
     */
    private List<String[]> records = new ArrayList<>();

    public LoginUserReadWriter() {
        this.file = Paths.get("preference", "userLoginData.txt").toFile();
        // Each file is created empty if absent; if the preference directory does not exist,
        // creation fails and the exception is only printed.
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.customfile = Paths.get("preference", "userLoginCustomData.txt").toFile();
        if(!customfile.exists()){
            try {
                customfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.lastLoginFile = Paths.get("preference", "lastLoginUser.txt").toFile();
        if(!lastLoginFile.exists()){
            try {
                lastLoginFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void putUserLoginData(String user, String pwd, boolean rememberPwd, boolean autoLogin,String gatewey){
        try {
            // Overwrites the file, so it holds just the latest user name.
            Files.write(user, this.lastLoginFile,this.charset);
            // Compares against the records from the last getUserLoginData call, ignoring case. If
            // that method was never called, records is empty and every user gets appended. A known
            // user's line in the custom file is dropped, so the line appended below holds the new
            // choices; a user known only from userLoginData is left as it is.
            for(String[] data : this.records){
                if(data[0].equalsIgnoreCase(user)){
                    List<String> lines = Files.readLines(this.customfile, this.charset);
                    if(!lines.removeIf(line -> line.split(",")[0].equalsIgnoreCase(user))){
                        return;
                    }
                    Files.asCharSink(this.customfile, this.charset).writeLines(lines, "\n");
                    break;
                }
            }
            // Example: user alice, remember on, auto-login off, gateway gw1 gives
            // "alice,<encrypted pwd>,true,false,gw1"; with remember off the password field is left
            // empty.
            Files.append(String.format("%s,%s,%s,%s,%s\n",user,rememberPwd?Encryptor.encrypt(pwd):"",String.valueOf(rememberPwd),
                    String.valueOf(autoLogin),gatewey),this.customfile,this.charset);
        } catch (IOException e) {
            logger.error("Exception when put login user info to disk:",e);
        }
    }

    public List<String[]> getUserLoginData(){
        try {
            List<String> lines = Files.readLines(file,charset);
            // Custom lines come after the base lines, so a user in both files yields two records,
            // the custom one last.
            lines.addAll(Files.readLines(this.customfile,charset));
            records.clear();
            for(String line : lines){
                // Blank lines are skipped.
                if(!line.isEmpty()){
                    records.add(line.split(","));
                }
            }
            for(String[] data : records){
                // String.split drops trailing empty fields, so a line that is only a user name
                // gives a one-element array, which the length check guards.
                if(data.length>1&&!data[1].isEmpty()){
                    try {
                        // A value that fails to decrypt is kept exactly as read.
                        data[1] = Encryptor.decrypt(data[1]);
                    }catch (Exception e){
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Exception when get login user info from disk:",e);
        }
        return records;
    }

    public String getLastLoginUser() {
        try {
            List<String> lines = Files.readLines(this.lastLoginFile, charset);
            // An empty file means no last user, returned as null, as is a read failure.
            if(CollectionUtils.isEmpty(lines)){
                return null;
            }
            return lines.get(0);
        } catch (IOException e) {
            logger.error("getLastLoginUser",e);
        }
        return null;
    }
}
