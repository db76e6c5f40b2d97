/*
 * Serializable holder for one user's account and profile data as plain strings, plus a photo as a
 * raw byte array. Name, email and cellphone start as empty strings, while every other field starts
 * as null. Only name through registerGCM can be changed through setters. Nothing in the class
 * assigns login through companyID, so they stay null unless filled from outside, for example by
 * deserialization or reflection.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsUser implements Serializable {

    /**
     * The fixed value lets objects serialized before a field was added or removed still
     * deserialize. Fields missing from the stream come back as null, because the "" initializers
     * do not run on deserialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The "" default only covers a new object; the setters accept null.
     */
    private String name = "";
    private String email = "";
    private String password;
    private String cellphone = "";
    private String fbID;
    /**
     * The setter stores the caller's array and the getter hands it back, so later changes to that
     * array show up in the user.
     */
    private byte[] photo;
    private String registerGCM;
    private String login;
    private String address;
    private String addressNumber;
    private String province;
    private String city;
    private String state;
    private String zipCode;
    private String phone1;
    private String phone2;
    private String dataBirth;
    private String cpf;
    private String rg;
    private String cnh;
    private String maritalStatus;
    private String gender;
    private String companyID;

    public ClsUser() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getFbID() {
        return fbID;
    }

    public void setFbID(String fbID) {
        this.fbID = fbID;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getRegisterGCM() {
        return registerGCM;
    }

    public void setRegisterGCM(String registerGCM) {
        this.registerGCM = registerGCM;
    }

    /**
     * The getters from here to the end have no matching setters.
     */
    public String getLogin() {
        return login;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getDataBirth() {
        return dataBirth;
    }

    public String getCpf() {
        return cpf;
    }

    public String getRg() {
        return rg;
    }

    public String getCnh() {
        return cnh;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getGender() {
        return gender;
    }

    public String getCompanyID() {
        return companyID;
    }
}
