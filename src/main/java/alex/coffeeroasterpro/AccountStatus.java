/*
 * Holds three account values read from a JSON object (roastsleft, premium and an optional coffees
 * array), each exposed by a getter and defaulting to 10, false and null.
 */
package alex.coffeeroasterpro;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatus {
    private static int DEFAULT_ROASTS_LEFT=10;
    private Integer roastsLeft =DEFAULT_ROASTS_LEFT;
    private boolean premium=false;
    private JSONArray coffees=null;

    /**
     * A missing key throws JSONException and ends the reads, so fields read before it keep their
     * parsed values and later ones keep their defaults.
     */
    public AccountStatus(JSONObject jsonResult) {
        try {
            this.roastsLeft = (Integer) jsonResult.get("roastsleft");
            this.premium = (Boolean) jsonResult.get("premium");
            if(jsonResult.has("coffees")) this.coffees= (JSONArray) jsonResult.get("coffees");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getCoffees() {
        return coffees;
    }

    public Integer getRoastsLeft() {
        return roastsLeft;
    }

    public boolean isPremium() {
        return premium;
    }
}
