/*
 * Reads and writes one UTF-8 text file of preference lines at a path the caller gives, creating it
 * empty if absent. Writes replace the whole file, either as lines each ended by "\n" or as one
 * string written as given; a null or empty input leaves the file empty. Read failures are printed
 * and give an empty array from readData but null from readDataList.
 */
package com.dalvadex.client.util;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PreferenceReaderWriter {

    private final File file;

    public PreferenceReaderWriter(Path filePath){
        this.file = filePath.toFile();

        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public String[] readData(){
        try {
            List<String> lines = Files.readLines(this.file, Charsets.UTF_8);
            return lines.toArray(new String[lines.size()]);
        } catch (IOException e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    public void putData(List<String> datas){
        try {
            if(datas == null || datas.size() == 0){
                Files.write("",this.file,Charsets.UTF_8);
                return;
            }
            for(int i=0;i<datas.size();i++){
                if(i==0){
                    // The first line truncates the file and the rest are appended, so ["a", "b"]
                    // leaves exactly "a\nb\n".
                    Files.write(datas.get(i)+"\n",this.file,Charsets.UTF_8);
                }else{
                    Files.append(datas.get(i)+"\n",this.file,Charsets.UTF_8);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void putDataString(String data){
        try {
            if(StringUtils.isEmpty(data)){
                Files.write("",this.file,Charsets.UTF_8);
                return;
            }
            // No newline is added to the string.
            Files.write(data,this.file,Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<String> readDataList(){
        try {
            return Files.readLines(this.file, Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // Callers of this list form must handle null, unlike readData.
            return null;
        }
    }
}
