/*
 * Holds one postal address with its coordinates, passenger, destination and payment method, filled
 * either from a Google geocode result, from a MapLink reply, or by copying string values of JSON
 * objects into matching fields by reflection. Coordinates are kept as strings and converted to
 * doubles by the getters, falling back to 0 when unparseable. fullAddress and toGmapsString render
 * the fields as a single line, needsNewGeoCode compares two instances to decide whether
 * coordinates must be looked up again, and isValid checks the fields a pickup needs and caches the
 * outcome in mValid.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.util.ClsGeocodeParser;
import br.com.telletec.taxion.util.ClsUtil;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClsAddress implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    private String lat = "";
    private String lng = "";
    private String address = "";
    private String number = "";
    private String complement = "";
    private String neighborhood = "";
    private String city = "";
    private String state = "";
    private String postal_code = "";
    private String country = "";
    private String passenger = "";
    /**
     * Starts as an empty destination object rather than null, so getDestiny returns non-null until
     * setDestiny is given null.
     */
    private ClsDestiny destiny = new ClsDestiny();
    private String reference = "";
    private String formaPgto;
    /**
     * Last outcome of isValid, or the value forced by validate or invalidate.
     */
    private boolean mValid;

    public ClsAddress() {
    }

    public ClsAddress(JSONArray results, int position) throws JSONException {
        fromGeoCodeResult(results.getJSONObject(position), this);
    }

    /**
     * A Google reply is recognised by its "results" array and only its first entry is used; a
     * MapLink reply by its "address" object. A container with neither leaves every field at its
     * default.
     */
    public ClsAddress(JSONObject geoContainer) throws JSONException {
        // Usar result com array
        if (geoContainer.has("results")) {
            JSONObject result = geoContainer.getJSONArray("results").getJSONObject(0);
            fromGeoCodeResult(result, this);
        }
        // Usar result com objeto do MapLink
        else if (geoContainer.has("address")) {
            fromGeoCodeResultMapLink(geoContainer, this);
        }
    }

    /**
     * ClsGeocodeParser turns the component array into an object keyed by component type whose
     * entries carry "short" and "long" names; street and state take the short form, the rest the
     * long form. A missing address_components or geometry throws JSONException to the caller.
     */
    private void fromGeoCodeResult(JSONObject result, ClsAddress addressData) throws JSONException {

        JSONArray addressComponents = result.getJSONArray("address_components");

        JSONObject geo = ClsGeocodeParser.parse(addressComponents);

        JSONObject location = result.getJSONObject("geometry").optJSONObject("location");

        JSONObject streetNumber = geo.optJSONObject("street_number");
        JSONObject postalCode = geo.optJSONObject("postal_code");
        JSONObject streetAddress = geo.optJSONObject("route");

        JSONObject sublocality = geo.optJSONObject("sublocality");
        JSONObject sublocalityLevel1 = geo.optJSONObject("sublocality_level_1");
        JSONObject neighborhood = geo.optJSONObject("neighborhood");
        JSONObject locality = geo.optJSONObject("locality");
        JSONObject stateAddr = geo.optJSONObject("administrative_area_level_1");
        JSONObject countryAddr = geo.optJSONObject("country");

        addressData.address = streetAddress != null ? streetAddress.getString("short") : "";
        addressData.number = streetNumber != null ? streetNumber.getString("long") : "";
        addressData.neighborhood = neighborhood != null ? neighborhood.getString("long") : "";
        // Neighbourhood falls back first to sublocality and then to sublocality_level_1, each
        // tried only while the value is still empty.
        if (addressData.neighborhood.equals(""))
            addressData.neighborhood = sublocality != null ? sublocality.getString("long") : "";
        if (addressData.neighborhood.equals(""))
            addressData.neighborhood = sublocalityLevel1 != null ? sublocalityLevel1.getString("long") : "";
        addressData.city = locality != null ? locality.getString("long") : "";
        addressData.state = stateAddr != null ? stateAddr.getString("short") : "";
        addressData.postal_code = postalCode != null ? postalCode.getString("long") : "";
        addressData.country = countryAddr != null ? countryAddr.getString("long") : "";
        addressData.complement = "";
        addressData.passenger = "";
        addressData.setDestiny(new ClsDestiny(""));
        addressData.lat = location != null ? location.getString("lat") : "";
        addressData.lng = location != null ? location.getString("lng") : "";
        addressData.formaPgto = null;
    }

    /**
     * Every JSON read uses opt methods, which yield "" for absent keys, and any other exception is
     * caught and printed, so a partly filled address can result without the caller being told.
     */
    private void fromGeoCodeResultMapLink(JSONObject result, ClsAddress addressData) throws JSONException {

        try {

            System.out.println("");
            JSONObject addressComponents = result.getJSONObject("address");

            addressData.address = addressComponents.optString("street");

            addressData.number = addressComponents.optString("houseNumber");
            addressData.neighborhood = addressComponents.optString("district");

            JSONObject city = addressComponents.optJSONObject("city");
            addressData.city = city != null ? city.optString("name") : "";
            addressData.state = city != null ? city.optString("state") : "";
            addressData.country = city != null ? city.optString("country") : "";

            addressData.postal_code = addressComponents.optString("zip");
            addressData.complement = "";
            addressData.passenger = "";
            addressData.setDestiny(new ClsDestiny(""));

            JSONObject location = result.optJSONObject("point");

            // MapLink's point x is stored as latitude and y as longitude.
            addressData.lat = location != null ? location.optString("x") : "";
            addressData.lng = location != null ? location.optString("y") : "";

            addressData.formaPgto = null;

        } catch (Exception err) {
            System.out.println(err.getMessage());
        }
    }

    /**
     * Generates an ArrayList of ClsAddress objects							<br>
     * from the Google Geocoding API callback.								<br>
     * 																		<br>
     * @param  results    JSONObject
     * @return ArrayList<ClsAddress>
     */
    public static ArrayList<ClsAddress> fromGeocodeCallback(JSONObject results) {

        // Results whose street comes out empty are skipped; a JSONException stops the loop but the
        // addresses gathered so far are still returned.
        ArrayList<ClsAddress> addresses = new ArrayList<>();
        try {
            JSONArray resultsArr = results.getJSONArray("results");

            for (int i = 0, len = resultsArr.length(); i < len; i++) {
                ClsAddress newAddressData = new ClsAddress(resultsArr, i);

                if (!newAddressData.getAddress().equals("")) {
                    addresses.add(newAddressData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addresses;
    }

    /**
     * Generates an array of ClsAddress objects						<br>
     * from an index of address objects.							<br>
     * 																<br>
     * @param  addresses    JSONArray									<br>
     * @return ClsAddress[]											<br>
     */
    public static ClsAddress[] fromAddressIndex(JSONArray addresses) {
        // For each JSON object, every key that matches a field declared in this class and holds a
        // String is assigned to that field by reflection; numeric, boolean or nested values such
        // as destiny or mValid are ignored. An entry that fails to parse stays a default
        // ClsAddress in its slot, so the array length always equals the input length.
        ClsAddress[] addressesData = new ClsAddress[addresses.length()];
        for (int i = 0; i < addresses.length(); i++) {
            addressesData[i] = new ClsAddress();
            try {
                JSONObject address = addresses.getJSONObject(i);
                Field[] classFields = addressesData[i].getClass().getDeclaredFields();
                for (Field classField : classFields) {
                    if (address.has(classField.getName())) {
                        if (address.get(classField.getName()) instanceof String) {
                            classField.set(addressesData[i], classField.getType().cast(address.get(classField.getName())));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return addressesData;
    }

    /**
     * Retrieves this address represented as a String							<br>
     * in the address idiom.													<br>
     * 																			<br>
     * @return String
     */
    public String fullAddress() {
        // For "Rua A", "10", empty complement, "Centro", "X", "SP" this gives "Rua A, 10 - Centro,
        // X - SP"; with complement "Apt 2" it becomes "Rua A, 10 - Apt 2 - Centro, X - SP".
        String complement = "";

        if (this.complement.trim().equals("")) {
            complement = "";
        } else {
            complement = this.complement + " - ";
        }

        return this.address + ", " +
                this.number + " - " +
                complement +
                this.neighborhood + ", " +
                this.city + " - " +
                this.state;
    }

    /**
     * Same layout as fullAddress but the complement is never included.
     */
    public String toGmapsString() {
        return this.address + ", " +
                this.number + " - " +
                this.neighborhood + ", " +
                this.city + " - " +
                this.state;
    }

    /**
     * Detects if a new geocode is necessary, or not							<br>
     * based on some ClsAddress attributes (address, city, state,				<br>
     * and number when the state is DF).										<br>
     * 																			<br>
     * @return boolean
     */
    public boolean needsNewGeoCode(ClsAddress newAddressData) {

        // Street, city and state differences always require a new lookup; the house number counts
        // only when the new state is "DF". Same street and city with numbers "10" and "12" returns
        // true in "DF" and false in "SP".
        return (!this.address.equals(newAddressData.getAddress()) ||
                !this.city.equals(newAddressData.getCity()) ||
                !this.state.equals(newAddressData.getState()) || (
                newAddressData.getState().trim().equals("DF") &&
                        !this.number.trim().equals(newAddressData.getNumber().trim())));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the clone shares the same ClsDestiny instance with the
        // original.
        return super.clone();
    }

    /**
     * Requires a non-blank complement, a usable number and a neighbourhood of at least two
     * characters. The result overwrites mValid on every call, so an earlier validate or invalidate
     * does not change what this returns.
     */
    public boolean isValid() {
        if (complementIsValid() &&
                numberIsValid() &&
                neighborhoodIsValid()) {
            mValid = true;
        } else {
            mValid = false;
        }
        return mValid;
    }

    public void invalidate() {
        mValid = false;
    }

    public void validate() {
        mValid = true;
    }

    private boolean complementIsValid() {

        boolean valid = false;

        if (this.getComplement() != null &&
                this.getComplement().trim().length() > 0) {
            valid = true;
        }

        return valid;
    }

    /**
     * An empty number is invalid. Otherwise only the first hyphen is checked: digits on both
     * sides, as in "10-12", make it invalid, while "10-A" or "S/N" stays valid. With no hyphen, or
     * one at either end, charAt goes out of range and the catch keeps the number valid.
     */
    private boolean numberIsValid() {

        boolean valid = false;

        if (this.getNumber() != null &&
                this.getNumber().length() > 0) {
            valid = true;
        } else {
            return valid;
        }

        int i = this.getNumber().indexOf("-");

        try {
            char a = this.getNumber().charAt(i - 1);
            char b = this.getNumber().charAt(i + 1);
            boolean aIsNumber = false;
            boolean bIsNumber = false;
            try {
                Integer.parseInt(String.valueOf(a));
                aIsNumber = true;
            } catch (NumberFormatException nfe) {
            }
            try {
                Integer.parseInt(String.valueOf(b));
                bIsNumber = true;
            } catch (NumberFormatException nfe) {
            }
            if (aIsNumber && bIsNumber) {
                valid = false;
            }
        } catch (IndexOutOfBoundsException ioobe) {
        }

        return valid;
    }

    /**
     * Blank or single-character neighbourhoods such as "A" are rejected.
     */
    private boolean neighborhoodIsValid() {

        boolean valid = false;

        if (this.getNeighborhood() != null &&
                this.getNeighborhood().trim().length() > 1) {
            valid = true;
        }

        return valid;
    }

    public LatLng getGeoPoint() {
        // Returns null when either coordinate string is empty; otherwise both parsed values are
        // passed through ClsUtil.limitedNumber with 6.
        return (!"".equals(this.lat) && !"".equals(this.lng)) ?
                new LatLng(
                        ClsUtil.limitedNumber(this.getLat(), 6),
                        ClsUtil.limitedNumber(this.getLng(), 6)) :
                null;
    }

    /**
     * Unparseable text such as "abc" yields 0 rather than an exception.
     */
    public Double getLng() {
        Double lng = null;
        try {
            lng = Double.valueOf(this.lng);
        } catch (NumberFormatException ne) {
            lng = 0D;
        }
        return lng;
    }

    public void setLng(Double lng) {
        // Stored through Double.toString, so -23.5 is kept as "-23.5".
        this.lng = lng.toString();
    }

    public Double getLat() {
        Double lat = null;
        try {
            lat = Double.valueOf(this.lat);
        } catch (NumberFormatException ne) {
            lat = 0D;
        }
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat.toString();
    }

    /**
     * Getters for name, complement, address, number, neighbourhood and city return "" for null and
     * trim; state, passenger and reference map null to "" without trimming, while postal code and
     * country are returned as stored.
     */
    public String getName() {
        return name == null ? "" : name.trim();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComplement() {
        return complement == null ? "" : complement.trim();
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getAddress() {
        return address == null ? "" : address.trim();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNumber() {
        return number == null ? "" : number.trim();
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNeighborhood() {
        return neighborhood == null ? "" : neighborhood.trim();
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city == null ? "" : city.trim();
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state == null ? "" : state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostal_code() {
        return postal_code;
    }

    public void setPostalCode(String postal_code) {
        this.postal_code = postal_code;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPassenger() {
        return passenger == null ? "" : passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public String getReference() {
        return reference == null ? "" : reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public ClsDestiny getDestiny() {
        return destiny;
    }

    public void setDestiny(ClsDestiny destiny) {
        this.destiny = destiny;
    }

    public String getFormaPgto() {
        return formaPgto;
    }

    public void setFormaPgto(String formaPgto) {
        this.formaPgto = formaPgto;
    }
}
