/*
 * Holds a user's profile, contact, rating and account-status values as public mutable fields, with
 * a clone so callers can copy a user record.
 */
package com.velbetra.adoptini;

import java.util.Date;

public class RemoteUser implements Cloneable{
    public String           first_name;
    public String           last_name;
    public String           title;
    public int              pk;
    public Date             dob;
    public String           email;
    public int              user_pk;
    /**
     * zip_code, phone, is_worker and verified use wrapper types, so they can hold null; the
     * primitive fields default to 0 or false.
     */
    public Integer          zip_code;
    public String           bio;
    public int              rating;
    public int              rating_count;
    public boolean          rated ;
    public String           month_joined;
    public String           year_joined;
    public String           skills;
    public String           langs;
    public boolean          show_age;
    public double           clientsRating;
    public double           workersRating;
    public double total_spent;
    public double total_earned ;
    public Boolean          is_worker;
    public String           description;
    public String           wilaya = "";
    public String           city = "";
    public String           address = "";
    public Integer          phone;
    public String           otp_code;
    public Boolean          verified;
    public boolean          pro;
    public boolean          premium ;
    public String           status;
    public String           remote_avatar;
    public boolean          kyc_status;

    /**
     * Object.clone makes a shallow field-by-field copy, so the copy shares the same dob Date and
     * other references; implementing Cloneable keeps super.clone from throwing.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
