// Stand-in for the Baidu location SDK's Address: the address text and city of a fix (null when unknown).
package com.baidu.location;

public class Address {
    public final String address;
    public final String city;

    Address(String address, String city) {
        this.address = address;
        this.city = city;
    }
}
