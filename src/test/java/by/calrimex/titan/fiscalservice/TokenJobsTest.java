package by.calrimex.titan.fiscalservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * One test a job: each command typed as the cash-register app sends it, answered by the app over
 * the SKO stand-in.
 */
public class TokenJobsTest extends StandInTest {
    static final String SALE = "{\"cmd\": \"sale\", \"params\": {\"items\": ["
            + "{\"section\": 1, \"name\": \"Хлеб\", \"barcode\": \"4810000000011\", \"quantity\": 2, \"total_sum\": 3.10},"
            + "{\"section\": 2, \"name\": \"Молоко\", \"quantity\": 1, \"total_sum\": 2.45, \"discount_sum\": 0.20}],"
            + " \"sum\": 5.75, \"discount_sum\": 0.20, \"total_sum\": 5.55, \"total_cash_sum\": 5.55, \"cash_in_sum\": 10}}";

    @Test
    public void openShiftThenSale() throws Exception {
        openShift();
        Object[] r = query("{\"cmd\": \"deposit\", \"params\": {\"sum\": 20}}");
        System.out.println(r[0] + " " + r[1]);
        r = query(SALE);
        System.out.println(r[0] + " " + r[1]);
        r = query("{\"cmd\": \"shift_info\"}");
        System.out.println(r[0] + " " + r[1]);
    }
}
