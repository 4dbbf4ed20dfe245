/*
 * Column projections for SMS and call log queries with shared indices; both arrays put _id, the
 * address or number, date and type first, so indices 0 to 3 fit either.
 */
package com.solletia.phone.sms;

public final class CallLogQuery {
	public final static String[] PROJECTION_SMS = new String[] {
        "_id", "address", "date", "type", "thread_id", "read"
    };

    public final static String[] PROJECTION_CALL = new String[] {
        "_id", "number", "date", "type", "duration"
    };
    
    public static final int ID            = 0;
    public static final int NUMBER        = 1;
    public static final int DATE          = 2;
    public static final int CALL_TYPE     = 3;
    /**
     * DURATION fits only the call projection and IS_READ only the SMS one.
     */
    public static final int DURATION      = 4;
    public static final int IS_READ      = 5;
}
