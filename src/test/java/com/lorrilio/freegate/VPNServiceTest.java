/*
 * Checks VPNService's rules without a network: how a server row and the account become a
 * connection bundle, the fallback to the device uuid when there is no nickname, UTC parsing of
 * expiration times, and MD5 hex. setUp gives a one-row server list before each test, and tests set
 * accountInfoObject directly.
 */
package com.lorrilio.freegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** VPNService's rules: the profile bundle, the expiration time, the hash. */
@RunWith(RobolectricTestRunner.class)
public class VPNServiceTest
{
    /**
     * The second constructor argument is null; no activity is involved here.
     */
    private final VPNService service = new VPNService(RuntimeEnvironment.getApplication(), null);

    @Before
    public void setUp() throws Exception
    {
        service.serverListArray = new JSONArray("[{\"name\": \"London\", \"region\": \"gb\", \"ips\": [\"127.0.0.11\"]}]");
    }

    @Test
    public void profileBundleTakesTheServerAndTheAccount() throws Exception
    {
        service.accountInfoObject = new JSONObject("{\"nickname\": \"member0123456789abcdefghij\", \"expiration\": \"2030-01-01T00:00:00.000Z\"}");

        Bundle bundle = service.getVPNBundle(0);

        assertEquals("127.0.0.11", bundle.getString("gateway"));
        assertEquals("member0123456789abcdefghij", bundle.getString("username"));
        // The first 20 characters of the nickname: member, 0123456789, abcd.
        assertEquals("member0123456789abcd", bundle.getString("password"));
        assertEquals("2030-01-01T00:00:00.000Z", bundle.getString("expiration"));
        // The bundle's name joins the server name and its address in brackets.
        assertEquals("London[127.0.0.11]", bundle.getString("name"));
        // Index 1 is past the single row and gives an empty string.
        assertEquals("", service.serverAddressAtIndex(1));
    }

    @Test
    public void rowWithoutAccountOrNicknameUsesTheDeviceUuid() throws Exception
    {
        // A missing account and one without a nickname both take the uuid path.
        for (JSONObject account : new JSONObject[] {null, new JSONObject("{}")})
        {
            service.accountInfoObject = account;

            Bundle bundle = (Bundle) new ServerAdapter(RuntimeEnvironment.getApplication(), service).getItem(0);

            assertEquals(service.getUUID(), bundle.getString("username"));
            // The uuid, hatvpn_ plus 16 hex digits, is 23 characters, so substring(0, 20) fits.
            assertEquals(service.getUUID().substring(0, 20), bundle.getString("password"));
            assertEquals("", bundle.getString("expiration"));
            assertEquals("London", bundle.getString("name"));
        }
    }

    @Test
    public void aNicknameShorterThanTwentyIsAllOfThePassword() throws Exception
    {
        // member01 has 8 characters, under 20, so it is kept whole.
        service.accountInfoObject = new JSONObject("{\"nickname\": \"member01\", \"expiration\": \"2030-01-01T00:00:00.000Z\"}");

        assertEquals("member01", service.getVPNBundle(0).getString("password"));
        assertEquals("member01", ((Bundle) new ServerAdapter(RuntimeEnvironment.getApplication(), service).getItem(0)).getString("password"));
    }

    @Test
    public void expirationIsReadAsUtcInAnyZoneAndUnparsableTimeIsNow()
    {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9, so a parse in the local zone would be nine hours off; read as UTC, one
        // second after the epoch is 1000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try
        {
            assertEquals(1000L, service.utctounixtime("1970-01-01T00:00:01.000Z"));
        }
        finally
        {
            // The default zone is shared by the whole JVM, so it is put back for other tests.
            TimeZone.setDefault(zone);
        }
        long before = System.currentTimeMillis();
        // An unparsable time gives the current time, so it must fall between the readings taken
        // around the call.
        long now = service.utctounixtime("tomorrow");
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }

    @Test
    public void md5IsLowerCaseHex()
    {
        assertEquals("5d41402abc4b2a76b9719d911017c592", VPNService.md5("hello"));
    }
}
