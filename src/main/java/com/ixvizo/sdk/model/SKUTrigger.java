/*
 * Stored row linking a product class and SKU to a trigger string and a short version number, keyed
 * by a string id; it has only accessors.
 */
package com.ixvizo.sdk.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SKUTrigger {

    @DatabaseField
    private short proClass;

    @DatabaseField
    private short proSku;

    /**
     * Primary key of the row; proClass and proSku are plain columns, so several rows may share a
     * class and SKU.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String trigger;

    @DatabaseField
    private short version;

    public short getProClass(){
        return proClass;
    }



    public short getProSku(){
        return proSku;
    }



    public String getId(){
        return id;
    }



    public String getTrigger(){
        return trigger;
    }



    public short getVersion(){
        return version;
    }


    public void setProClass(short proClass){
        this.proClass = proClass;
    }



    public void setProSku(short proSku){
        this.proSku = proSku;
    }


    public void setId(String id){
        this.id = id;
    }


    public void setTrigger(String trigger){
        this.trigger = trigger;
    }


    public void setVersion(short version){
        this.version = version;
    }
}
