/*
 * Holds one postal location as a mutable bean: street, city, zip, country and phone as strings
 * plus latitude and longitude as doubles, each with a plain getter and setter that stores or
 * returns the field unchecked. The fields are package-private, so classes in app.livechat can also
 * read and write them without the accessors.
 */
package app.livechat;

public class Address {
    String street;
    String city;
    String zip;
    String country;
    /**
     * Latitude and longitude stay 0.0 until set, so an unset position cannot be told apart from a
     * real point at 0,0; the string fields stay null until set.
     */
    double latitude;
    double longitude;
    String phone;
    
    public String getStreet() { return street; }
    public String getCity() { return city; }
    public String getPhone() { return phone; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getZip() { return zip; }
    public String getCountry() { return country; }
    
    public void setStreet(String street) { this.street = street; }
    public void setCity(String city) { this.city = city; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setZip(String zip) { this.zip = zip; }
    public void setCountry(String country) { this.country = country; }
}
