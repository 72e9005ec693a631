/*
 * Drives each CkSocket command against the scripted peer and checks both the reply fields returned
 * and the exact request frames sent. Most tests call connect and queue one reply per command in
 * call order, because the peer pairs replies with requests only by order. An accepted reply has
 * the shape $code|1|fields#, and a refusal has the shape $code|0|error|text#.
 */
package com.solvitec.florian.ckeeper.utils;

import com.solvitec.florian.ckeeper.PeerTest;
import com.solvitec.florian.ckeeper.enums.CashBoxConstants;
import com.solvitec.florian.ckeeper.enums.ConnTypes;
import com.solvitec.florian.ckeeper.enums.Languages;
import com.solvitec.florian.ckeeper.enums.LogicalDevice;
import com.solvitec.florian.ckeeper.enums.SmartDevice;
import com.solvitec.florian.ckeeper.exceptions.AlreadyRunningException;
import com.solvitec.florian.ckeeper.exceptions.NotRunningException;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class CkSocketTest extends PeerTest {

    // Job 1: connect and disconnect

    @Test
    public void connectAnswersTheKeyPlusSeedAndDisconnectCloses() throws Exception {
        reply("$47|1000#", "$57|5#");
        assertTrue(ck.Connect("localhost", peer.getLocalPort(), closedPort(), ConnTypes.HostMachine, SEED));
        // Connect sends $47#, takes the key 1000, and answers $57 with key plus seed, 1000 + 234 =
        // 1234.
        assertEquals(Arrays.asList("$47#", "$57|1234#"), requests);
        ck.Disconnect();
        assertTrue(ck.isClosed());
    }

    @Test
    public void eachConnectionTypeUsesItsOwnPort() throws Exception {
        int host = closedPort();
        int office = peer.getLocalPort();
        // A fresh socket tries HostMachine and fails on the closed host port without using up the
        // peer's single accept. ck then reaches the peer through the office port.
        assertFalse(new CkSocket().Connect("localhost", host, office, ConnTypes.HostMachine, SEED));
        reply("$47|1000#", "$57|5#");
        assertTrue(ck.Connect("localhost", host, office, ConnTypes.OfficeMachine, SEED));
    }

    @Test
    public void connectRefusesPortsOutOfRangeOrEqual() throws Exception {
        int port = peer.getLocalPort();
        // Port 0 and 65536 fall outside 1 to 65535, and the same port for host and office is
        // refused too, so the socket stays unconnected.
        assertFalse(ck.Connect("localhost", 0, port, ConnTypes.HostMachine, SEED));
        assertFalse(ck.Connect("localhost", port, 65536, ConnTypes.HostMachine, SEED));
        assertFalse(ck.Connect("localhost", port, port, ConnTypes.HostMachine, SEED));
        assertFalse(ck.isConnected());
    }

    @Test
    public void connectFailsWhenTheKeyIsRefused() throws Exception {
        reply("$47|1000#", "$57|0|1|Wrong key#");
        assertFalse(ck.Connect("localhost", peer.getLocalPort(), closedPort(), ConnTypes.HostMachine, SEED));
        // A $57 refusal makes Connect return false and leaves the refusal's text in
        // ErrorDescription.
        assertEquals("Wrong key", ck.ErrorDescription());
    }

    @Test
    public void connectFailsWhenTheKeyRequestIsRefused() throws Exception {
        reply("$47|0|3|Busy#", "$57|5#");
        assertFalse(ck.Connect("localhost", peer.getLocalPort(), closedPort(), ConnTypes.HostMachine, SEED));
        // Only $47# was sent, because a refused key request ends the handshake before $57.
        assertEquals(Arrays.asList("$47#"), requests);
    }

    @Test
    public void connectToAnotherVersionDisconnects() throws Exception {
        reply("$47|1000#", "$57|4#");
        // A $57 answer of 4, rather than the 5 that connect scripts, fails Connect and closes the
        // socket.
        assertFalse(ck.Connect("localhost", peer.getLocalPort(), closedPort(), ConnTypes.HostMachine, SEED));
        assertTrue(ck.isClosed());
    }

    @Test
    public void secondConnectThrowsAndKeepsTheConnection() throws Exception {
        connect();
        // Connecting again while connected throws, and the open connection still serves Enable
        // afterwards.
        assertThrows(AlreadyRunningException.class,
                () -> ck.Connect("localhost", peer.getLocalPort(), closedPort(), ConnTypes.HostMachine, SEED));
        reply("$14|1#");
        assertTrue(ck.Enable());
    }

    @Test
    public void disconnectWithoutConnectionThrows() {
        assertThrows(NotRunningException.class, () -> new CkSocket().Disconnect());
    }

    // Job 3: properties

    private static String properties(int first) {
        // Joins 22 consecutive numbers with |, one per Property, so properties(0) puts each
        // constant's ordinal in its own field.
        return IntStream.range(first, first + 22).mapToObj(String::valueOf).collect(Collectors.joining("|"));
    }

    @Test
    public void propertiesFillTheCacheAndSettersChangeItOnlyWhenAccepted() throws Exception {
        connect();
        reply("$60|1#", "$66|1|" + properties(0) + "#", "$60|1#", "$60|0|5|Read only#", "$39|1|" + properties(100) + "#");
        // $60|11|50 is accepted, so the cache holds 50 at once, before any GetAllProperties.
        ck.setMinFastIn("50");
        assertEquals("50", ck.getMinFastIn());
        ck.GetAllProperties();
        assertEquals("0", ck.getBCMaxCoins());
        // From properties(0), BC_MAX_COINS is 0, and CRITICAL_BEHAVIOR, ordinal 21, is 21.
        assertEquals("21", ck.getCriticalBehavior());
        ck.setMaxPayout("900");
        assertEquals("900", ck.getMaxPayout());
        ck.setLightTime("9");
        // $60|7|9 is refused, so LIGHT_TIME keeps the 7 that GetAllProperties stored.
        assertEquals("7", ck.getLightTime());
        ck.StartUp(3, 1);
        // StartUp sends $39|3|1, and its reply refills the cache from properties(100), so
        // MAX_PAYOUT, ordinal 10, becomes 110.
        assertEquals("110", ck.getMaxPayout());
        assertEquals(Arrays.asList("$60|11|50#", "$66#", "$60|10|900#", "$60|7|9#", "$39|3|1#"), requests);
    }

    // Job 4: taking money

    @Test
    public void takingMoney() throws Exception {
        connect();
        // Each call below needs one reply, in call order, and both Disable calls need their own $9
        // reply.
        reply("$14|1#", "$43|1|250#", "$51|1|500#", "$42|1#", "$3|1#", "$32|1#", "$4|1#", "$52|1#", "$0|1#",
                "$7|1#", "$9|1#", "$9|1#");
        assertTrue(ck.Enable());
        assertEquals(Map.of("Value", "250"), ck.ValueIn(2).response);
        assertEquals(Map.of("Value", "500"), ck.TargetValue(2).response);
        assertTrue(ck.Totalize(500, true));
        assertTrue(ck.AcceptPending());
        assertTrue(ck.RejectPending());
        assertTrue(ck.AlternateOperation((byte) 3));
        // The accepted $4 reply makes 3 the current operation.
        assertEquals(3, (byte) ck.getCurrentOperation());
        assertTrue(ck.DiscardOperation(2));
        assertTrue(ck.AbortTimer());
        assertTrue(ck.CloseAll());
        assertTrue(ck.Disable(true));
        assertTrue(ck.Disable());
        // Totalize(500, true) sends $42|500|1 and Disable(true) sends $9|1, while the no-argument
        // Disable sends a bare $9.
        assertEquals(Arrays.asList("$14#", "$43|2#", "$51|2#", "$42|500|1#", "$3#", "$32#", "$4|3#", "$52|2#", "$0#",
                "$7#", "$9|1#", "$9#"), requests);
    }

    // Job 5: paying out

    @Test
    public void payingOut() throws Exception {
        connect();
        reply("$29|1#", "$30|1#", "$87|1#", "$68|1#", "$44|1|150#");
        assertTrue(ck.Pay(150, false));
        assertTrue(ck.PaySpecific("5,10", "1,2", true));
        assertTrue(ck.PaySpecificEx("500", "1", false));
        assertTrue(ck.DiscardPayOperation());
        assertEquals(Map.of("Value", "150"), ck.ValueOut().response);
        // The pay flag goes last as 1 or 0, so Pay(150, false) sends $29|150|0 and PaySpecific
        // with true sends $30|5,10|1,2|1.
        assertEquals(Arrays.asList("$29|150|0#", "$30|5,10|1,2|1#", "$87|500|1|0#", "$68#", "$44#"), requests);
    }

    // Job 6: levels and counters

    @Test
    public void levelsAndCounters() throws Exception {
        connect();
        reply("$5|1|0|1|0|1#", "$17|1|EUR|5,10|3,4#", "$19|1|8,9#", "$15|1#", "$8|1|2,2#", "$27|1#", "$23|1|50,50#",
                "$35|1#", "$79|1|5,10|1,2|EUR#", "$76|1|D|EUR|150#", "$24|1|12|34#", "$26|1#", "$16|1|3#",
                "$45|1|700#");
        // CheckLevels names the reply's four fields in order, so 0|1|0|1 gives LowLevelActive 0,
        // HopperFull 1, CoinCashBoxState 0 and NoteCashBoxState 1.
        assertEquals(Map.of("LowLevelActive", "0", "HopperFull", "1", "CoinCashBoxState", "0", "NoteCashBoxState", "1"),
                ck.CheckLevels().response);
        assertEquals(Map.of("CountryCode", "EUR", "Values", "5,10", "Levels", "3,4"), ck.GetCashBoxLevel().response);
        assertEquals(Map.of("Levels", "8,9"), ck.GetCurrentLevel("5,10").response);
        assertTrue(ck.ForceCoinLevel(5, 20, true));
        assertEquals(Map.of("Levels", "2,2"), ck.GetLowLevelNotes("500,1000").response);
        assertTrue(ck.SetLowLevelNotes("500,1000", "3,3"));
        assertEquals(Map.of("Levels", "50,50"), ck.GetMaxLevel("5,10").response);
        assertTrue(ck.SetMaxLevel("5,10", "60,60"));
        assertEquals(Map.of("Denoms", "5,10", "Qtys", "1,2", "CCs", "EUR"), ck.GetLastLevels(1, true).response);
        assertEquals(Map.of("Detail", "D", "CountryCode", "EUR", "AmountsOrDenom", "150"), ck.GetLastIn(2, false).response);
        assertEquals(Map.of("CoinCounter", "12", "NoteCounter", "34"), ck.GetCounters().response);
        assertTrue(ck.ResetCounter(CashBoxConstants.Notes));
        assertEquals(Map.of("Value", "3"), ck.GetBrokenCents(true).response);
        assertEquals(Map.of("Value", "700"), ck.ValueToCashBox().response);
        // CashBoxConstants.Notes goes as 1 to ResetCounter ($26|1), and GetLastLevels(1, true) and
        // GetLastIn(2, false) send their flags as 1 and 0.
        assertEquals(Arrays.asList("$5#", "$17#", "$19|5,10#", "$15|5|20|1#", "$8|500,1000#", "$27|500,1000|3,3#",
                "$23|5,10#", "$35|5,10|60,60#", "$79|1|1#", "$76|2|0#", "$24#", "$26|1#", "$16|1#", "$45#"), requests);
    }

    // Job 7: emptying and upkeep

    @Test
    public void emptyingAndUpkeep() throws Exception {
        connect();
        reply("$11|1#", "$11|1#", "$12|1#", "$13|1#", "$6|1#", "$67|1#", "$33|1#", "$48|1#");
        assertTrue(ck.EmptyCashBox(CashBoxConstants.Notes));
        assertTrue(ck.EmptyCashBoxEx(CashBoxConstants.Notes, 3));
        assertTrue(ck.EmptyDevice(CashBoxConstants.All));
        assertTrue(ck.EmptyDeviceSpecific("5,10", "1,1"));
        assertTrue(ck.CleanBulk(false));
        assertTrue(ck.ActivateRefillMode());
        assertTrue(ck.Reset());
        assertTrue(ck.Terminate());
        // The same CashBoxConstants.Notes goes as 2 with EmptyCashBox but as 1 with
        // EmptyCashBoxEx, followed by the box argument 3. EmptyDevice sends All as 5.
        assertEquals(Arrays.asList("$11|2#", "$11|1|3#", "$12|5#", "$13|5,10|1,1#", "$6|0#", "$67#", "$33#", "$48#"),
                requests);
    }

    // Job 8: currencies

    @Test
    public void currencies() throws Exception {
        connect();
        reply("$38|1|EUR|USD#", "$78|1|5,10|500#", "$86|1|2|100#", "$77|1|5#", "$75|1#", "$21|1|0,1#", "$36|1#");
        assertEquals(Map.of("MainCC", "EUR", "OtherCC", "USD"), ck.GetCountryCodes().response);
        assertEquals(Map.of("Coins", "5,10", "Notes", "500"), ck.GetCCDenominations("EUR").response);
        assertEquals(Map.of("Decimals", "2", "Multiplier", "100"), ck.GetCCDetails("EUR").response);
        assertEquals(Map.of("Change", "5"), ck.GetCCChange("EUR").response);
        assertTrue(ck.SetCCChange("EUR", 10));
        assertEquals(Map.of("Inhibits", "0,1"), ck.GetInhibitState("EUR", "5,10").response);
        assertTrue(ck.SetInhibitState("EUR", "5,10", "1,0"));
        // Every currency call except GetCountryCodes puts the currency code first, and the inhibit
        // calls add the denomination list after it.
        assertEquals(Arrays.asList("$38#", "$78|EUR#", "$86|EUR#", "$77|EUR#", "$75|EUR|10#", "$21|EUR|5,10#",
                "$36|EUR|5,10|1,0#"), requests);
    }

    // Job 9: unit information and firmware

    @Test
    public void unitInformationAndFirmware() throws Exception {
        connect();
        reply("$72|1|Hopper,Payout#", "$74|1|U-42#", "$54|1|2.1|7#", "$55|1|Hopper|2.2|8#", "$56|1#");
        assertEquals(Map.of("DeviceList", "Hopper,Payout"), ck.GetDevices().response);
        assertEquals(Map.of("ID", "U-42"), ck.GetUnikeId().response);
        // LogicalDevice.Notes goes as its index 2, giving $54|2.
        assertEquals(Map.of("FirmWareVersion", "2.1", "DataSet", "7"), ck.GetFirmwareVersion(LogicalDevice.Notes).response);
        // Only the path is sent in $55, and neither the device nor the two empty strings appear in
        // the request.
        assertEquals(Map.of("Device", "Hopper", "FirmWareVersion", "2.2", "DataSet", "8"),
                ck.CheckSmartFirmwareFile("/fw.bin", SmartDevice.Hopper, "", "").response);
        assertTrue(ck.UpdateSmartFirmware("/fw.bin", SmartDevice.Payout));
        assertEquals(Arrays.asList("$72#", "$74#", "$54|2#", "$55|/fw.bin#", "$56|/fw.bin|Payout#"), requests);
    }

    // Job 10: unit set-up

    @Test
    public void unitSetUp() throws Exception {
        connect();
        reply("$10|1#", "$71|1#", "$70|1#", "$69|1#", "$81|1#", "$82|1|unit|1|ip|gw|mask|d1|d2|5000|5001|77#", "$83|1#");
        assertTrue(ck.Display("Hello", "World", true));
        assertTrue(ck.SetDisplayText(3, "Insert"));
        assertTrue(ck.SetLanguage(Languages.French));
        assertTrue(ck.SetLogPath("/log"));
        // The month goes zero-based, as Calendar holds it, so March is sent as 2 in the $81 frame.
        assertTrue(ck.SetDateTime(new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 30, 15)));
        Map<String, String> network = ck.GetNetworkParams().response;
        // The ten fields of the $82 reply are named, with Hostname first and Seed last.
        assertEquals(10, network.size());
        assertEquals("unit", network.get("Hostname"));
        assertEquals("77", network.get("Seed"));
        assertTrue(ck.SetNetworkParams("unit", false, "ip", "gw", "mask", "d1", "d2", 5000, 5001, 77));
        assertEquals(Arrays.asList("$10|Hello|World|1#", "$71|3|Insert#", "$70|2#", "$69|/log#", "$81|2026|2|5|14|30|15#",
                "$82#"), requests.subList(0, 6));
        // Only the start of the $83 request is checked. The passed values come in order, with the
        // false flag as 0, and more fields follow.
        assertTrue(requests.get(6).startsWith("$83|unit|0|ip|gw|mask|d1|d2|5000|5001|77|"));
    }

    // Job 11: refusals

    @Test
    public void refusalsSayWhyUntilTheNextAcceptedReply() throws Exception {
        connect();
        reply("$29|0|12|Not enough change#", "$43|0|3|Door open#", "$4|0|2|Busy#", "$14|1#");
        assertFalse(ck.Pay(990, false));
        // A refusal's error number and text stay readable through ErrorCode and ErrorDescription.
        assertEquals(12, ck.ErrorCode());
        assertEquals("Not enough change", ck.ErrorDescription());
        // A refused reply gives an empty map, and its error 3 replaces the earlier 12.
        assertTrue(ck.ValueIn(1).response.isEmpty());
        assertEquals(3, ck.ErrorCode());
        assertFalse(ck.AlternateOperation((byte) 4));
        // A refused AlternateOperation leaves the current operation at 0.
        assertEquals(0, (byte) ck.getCurrentOperation());
        assertTrue(ck.Enable());
        // The next accepted reply clears the error code to 0 and the description to an empty
        // string.
        assertEquals(0, ck.ErrorCode());
        assertEquals("", ck.ErrorDescription());
    }

    @Test
    public void optionalReplyFieldsMayBeAbsent() throws Exception {
        connect();
        reply("$17|1#", "$54|1|2.1#", "$38|1|EUR#", "$76|1|D#");
        // $17|1# with no fields gives an empty map rather than failing.
        assertTrue(ck.GetCashBoxLevel().response.isEmpty());
        assertEquals(Map.of("FirmWareVersion", "2.1"), ck.GetFirmwareVersion(LogicalDevice.Master).response);
        // A missing OtherCC still appears, as an empty string, unlike the missing fields of $54
        // and $76, which are left out.
        assertEquals(Map.of("MainCC", "EUR", "OtherCC", ""), ck.GetCountryCodes().response);
        assertEquals(Map.of("Detail", "D"), ck.GetLastIn(1, true).response);
    }
}
