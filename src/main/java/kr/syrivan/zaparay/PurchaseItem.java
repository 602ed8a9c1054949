/*
 * Maps a purchased product id and slot to a numeric item index, and maps a company code and an
 * index back to an item name and a charge code. itemIndex and the two static tables share one
 * index space, so an index produced by one can be looked up in the others.
 */
package kr.syrivan.zaparay;

class PurchaseItem {
    public String mItemName;
    public int mSlot;

    public PurchaseItem(String itemname, int slot) {
        mItemName = itemname;
        mSlot = slot;
    }
    
    public int itemSlot() {
        return mSlot;
    }
    
    /**
     * mItemName must be non-null. Both iap09 and iap08 give 0, while iap07 and iap11 depend on the
     * slot: iap07 with slot 1 gives 3, and with any slot other than 0 or 1 it gives 2. Unknown ids
     * return -1, which neither table below matches, so both lookups then give an empty string.
     */
    public int itemIndex() {
        if(mItemName.equals("com.oasis.venomblast.iap09")) return 0;
        else if(mItemName.equals("com.oasis.venomblast.iap10")) return 8;
        else if(mItemName.equals("com.oasis.venomblast.iap07")) {
            if(mSlot == 0) return 1;
            if(mSlot == 1) return 3;
            return 2;
        }
        else if(mItemName.equals("com.oasis.venomblast.iap08")) return 0;
        else if(mItemName.equals("com.oasis.venomblast.iap11")) {
            if(mSlot == 0) return 4;
            if(mSlot == 1) return 5;
            return 6;
        }
        else if(mItemName.equals("com.oasis.venomblast.iap01")) return 2;
        else if(mItemName.equals("com.oasis.venomblast.iap02")) return 3;
        else if(mItemName.equals("com.oasis.venomblast.iap03")) return 4;
        else if(mItemName.equals("com.oasis.venomblast.iap04")) return 5;
        else if(mItemName.equals("com.oasis.venomblast.iap05")) return 6;
        else if(mItemName.equals("com.oasis.venomblast.iap06")) return 7;

        return -1;
    }
    
    /**
     * Returns 3 exactly for the three names that the company 3 table in getItemName can produce,
     * and 2 for every other name.
     */
    public int itemType() {
        if( mItemName.equals("openharddifficulty") || mItemName.equals("openallstages") || mItemName.equals("specialfighter") )
            return 3;
        
        return 2;
    }
    
    /**
     * Company 3 covers indices 0 to 6, and any other company covers 0 and 2 to 8. An index outside
     * the chosen table, such as 1 for other companies, returns an empty string. Example: company 3
     * with index 5 gives specialfighter.
     */
    public static String getItemName(int company, int index) {
        String itemName = "";
        
        if(company == 3) {
            switch(index) {
            case 0: itemName = "openharddifficulty"; break;
            case 1: itemName = "openallstages"; break;
            case 2: itemName = "openallstages"; break;
            case 3: itemName = "openallstages"; break;
            case 4: itemName = "specialfighter"; break;
            case 5: itemName = "specialfighter"; break;
            case 6: itemName = "specialfighter"; break;
            }
        }
        else {
            switch(index) {
            case 0: itemName = "rebirthitem1"; break;
            case 2: itemName = "credits5000"; break;
            case 3: itemName = "credits11000"; break;
            case 4: itemName = "credits30000"; break;
            case 5: itemName = "credits65000"; break;
            case 6: itemName = "credits140000"; break;
            case 7: itemName = "credits225000"; break;
            case 8: itemName = "rebirthitem10"; break;
            }
        }

        return itemName;
    }
    
    
    /**
     * Uses the same company and index layout as getItemName, so every pair that has a name also
     * has a code. Unmatched pairs return an empty string.
     */
    public static String getSKTChargeCode(int company, int index) {
        String chargecode = "";
        
        if(company == 3) {
            switch(index) {
            case 0: chargecode = "0900233934"; break;
            case 1: chargecode = "0900233932"; break;
            case 2: chargecode = "0900329691"; break;
            case 3: chargecode = "0900329690"; break;
            case 4: chargecode = "0900233933"; break;
            case 5: chargecode = "0900329688"; break;
            case 6: chargecode = "0900329689"; break;
            }
        }
        else {
            switch(index) {
            case 0: chargecode = "0900233923"; break;
            case 2: chargecode = "0900233925"; break;
            case 3: chargecode = "0900233926"; break;
            case 4: chargecode = "0900233928"; break;
            case 5: chargecode = "0900233929"; break;
            case 6: chargecode = "0900233930"; break;
            case 7: chargecode = "0900233931"; break;
            case 8: chargecode = "0900382003"; break;
            }
        }
        
        return chargecode;
    }
    
}
