/*
 * Sends text commands to a remote unit and turns its replies into results. Each command is a
 * string of the form "$<number>|field|...#" handed to a SenderThread, and the reply delivered to
 * onCommandResponse is split on "|" into splitResponse before the caller waiting in
 * sendRequestToCk is signalled. Connect must run first: it starts the worker threads and waits for
 * the ready or error flag, then does a key-plus-seed handshake that requires protocol version 5.
 * One lock serialises all commands, and methods that return data copy reply fields from index 2
 * onward into a CkResult map under fixed names. A local cache of device properties is filled by
 * GetAllProperties or StartUp and updated by each successful property setter.
 */
package com.solvitec.florian.ckeeper.utils;

import com.solvitec.florian.ckeeper.enums.CashBoxConstants;
import com.solvitec.florian.ckeeper.enums.SolviTecStates;
import com.solvitec.florian.ckeeper.enums.ConnTypes;
import com.solvitec.florian.ckeeper.enums.InhibitStates;
import com.solvitec.florian.ckeeper.enums.Languages;
import com.solvitec.florian.ckeeper.enums.LogicalDevice;
import com.solvitec.florian.ckeeper.enums.Property;
import com.solvitec.florian.ckeeper.enums.SmartDevice;
import com.solvitec.florian.ckeeper.exceptions.AlreadyRunningException;
import com.solvitec.florian.ckeeper.exceptions.NotRunningException;
import com.solvitec.florian.ckeeper.exceptions.NotSupportedException;
import com.solvitec.florian.ckeeper.interfaces.CommandeResponseListener;
import com.solvitec.florian.ckeeper.interfaces.OnBarcodeRead;
import com.solvitec.florian.ckeeper.interfaces.OnBarcodeStore;
import com.solvitec.florian.ckeeper.interfaces.OnDisable;
import com.solvitec.florian.ckeeper.interfaces.OnLowLevel;
import com.solvitec.florian.ckeeper.interfaces.OnMaxCoinsWarning;
import com.solvitec.florian.ckeeper.interfaces.OnNoteHeldInBezel;
import com.solvitec.florian.ckeeper.interfaces.OnProcessInterrupted;
import com.solvitec.florian.ckeeper.interfaces.OnProtectedValueNote;
import com.solvitec.florian.ckeeper.interfaces.OnStateChanged;
import com.solvitec.florian.ckeeper.interfaces.OnValueIn;
import com.solvitec.florian.ckeeper.interfaces.OnValueOut;
import com.solvitec.florian.ckeeper.interfaces.OnValueToCashBox;
import com.solvitec.florian.ckeeper.interfaces.OnWarning;
import com.solvitec.florian.ckeeper.threads.ReceiverThread;
import com.solvitec.florian.ckeeper.threads.SenderThread;

import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * The class is the CommandeResponseListener for its own traffic, so commands are issued on the
 * calling thread while replies arrive through onCommandResponse on whichever thread delivers them.
 */
public class CkSocket extends Socket implements CommandeResponseListener {
    /**
     * Host, seed and port start unset (null and -1). Connect fills them in, and
     * initializeConnection refuses to run until all three are set.
     */
    private String address;
    private int password;
    private int port;
    /**
     * Connect stores this only after checking that it lies in 1..65535 and differs from the host
     * port; the handshake itself does not send it.
     */
    private int officePort;
    private ConnTypes connectionType;
    /**
     * Holds 0 after a successful reply. Otherwise it holds the code carried by an error reply, or
     * 1 on timeout or interrupt. Every command overwrites it, so read it straight after the call
     * it belongs to.
     */
    private int Error_Code;
    private String Error_Description;
    private Map<Property, String> mapPropietats;
    /**
     * The constructor sets this to Initial; state() exposes it as its ordinal.
     */
    public SolviTecStates state;
    /**
     * Changes only when AlternateOperation gets a successful reply.
     */
    private byte i_CurrOperation;
    private ReceiverThread receiverThread;
    private SenderThread senderThread;
    /**
     * The latest reply, split on the pipe. Field 1 is the status, and command methods read their
     * data from index 2 onward once sendRequestToCk has returned.
     */
    private String[] splitResponse;
    /**
     * sendRequestToCk sets this to null before each send, and onCommandResponse then installs a
     * new CkResult. A CkResult handed out earlier therefore keeps its entries after later
     * commands.
     */
    private CkResult result;
    /**
     * Guards result and splitResponse between the calling thread and the thread that runs
     * onCommandResponse; the condition below is signalled once per reply.
     */
    private Lock lock;
    private Condition splitResponseAvailable;
    /**
     * initializeConnection spins until error or ready becomes true. Within this class, error is
     * never assigned and ready is only reset to false.
     */
    public boolean error = false;
    public boolean ready;
    /**
     * This is the field separator. split gets it through Pattern.quote because a bare "|" is regex
     * alternation and would split between every character.
     */
    private static final String PIPE = "|";
    private static final String END_COMMAND = "#";

    /**
     * The number is the position in SolviTecStates, so reordering those constants changes what
     * callers see.
     */
    public byte state() {
        return (byte)state.ordinal();
    }

    public int HostPort() {
        return port;
    }

    public String HostIP() {
        return address;
    }

    public int OfficePort() { return officePort; }

    public ConnTypes ConnectionType () {
        return connectionType;
    }

    public int SecuritySeed() {
        return password;
    }

    /**
     * Returns the same value as getError_Code; it is only meaningful for the most recent command.
     */
    public int ErrorCode(){
        return Error_Code;
    }

    public String ErrorDescription(){
        return Error_Description;
    }

    /**
     * Each setter just stores its listener in the public field beside it, replacing any earlier
     * one; null is accepted.
     */
    public OnStateChanged onStateChangedListener;
    public void setOnStateChangedListener(OnStateChanged onStateChangedListener){
        this.onStateChangedListener = onStateChangedListener;
    }
    public OnDisable onDisableListener;
    public void setOnDisableListener(OnDisable onDisableListener){
        this.onDisableListener = onDisableListener;
    }
    public OnValueIn onValueInListener;
    public void setOnValueInListener(OnValueIn onValueInListener) {
        this.onValueInListener = onValueInListener;
    }
    public OnValueOut onValueOutListener;
    public void setOnValueOutListener(OnValueOut onValueOutListener){
        this.onValueOutListener = onValueOutListener;
    }
    public OnNoteHeldInBezel onNoteHeldInBezelListener;
    public void setOnNoteHeldInBezelListener(OnNoteHeldInBezel onNoteHeldInBezelListener){
        this.onNoteHeldInBezelListener = onNoteHeldInBezelListener;
    }
    public OnBarcodeRead onBarcodeReadListener;
    public void setOnBarcodeReadListener(OnBarcodeRead onBarcodeReadListener) {
        this.onBarcodeReadListener = onBarcodeReadListener;
    }
    public OnBarcodeStore onBarcodeStoreListener;
    public void setOnBarcodeStoredListener(OnBarcodeStore onBarcodeStoreListener) {
        this.onBarcodeStoreListener = onBarcodeStoreListener;
    }
    public OnWarning onWarningListener;
    public void setOnWarningListener(OnWarning onWarningListener) {
        this.onWarningListener = onWarningListener;
    }
    public OnLowLevel onLowLevelListener;
    public void setOnLowLevelListener(OnLowLevel onLowLevelListener) {
        this.onLowLevelListener = onLowLevelListener;
    }
    public OnProcessInterrupted onProcessInterrupted;
    public void setOnProcessInterrupted(OnProcessInterrupted onProcessInterrupted) {
        this.onProcessInterrupted = onProcessInterrupted;
    }

    public OnMaxCoinsWarning onMaxCoinsWarning;
    public void setOnMaxCoinsWarning(OnMaxCoinsWarning onMaxCoinsWarning) {
        this.onMaxCoinsWarning = onMaxCoinsWarning;
    }

    public OnProtectedValueNote onProtectedValueNote;
    public void setOnProtectedValueNote(OnProtectedValueNote onProtectedValueNote) {
        this.onProtectedValueNote = onProtectedValueNote;
    }

    public OnValueToCashBox onValueToCashBox;
    public void setOnValueToCashBox(OnValueToCashBox onValueToCashBox) {
        this.onValueToCashBox = onValueToCashBox;
    }

    /**
     * -1 marks port and seed as unset for initializeConnection. result starts with an empty map,
     * so getResult is non-null before the first command. The property cache starts empty, so its
     * getters return null until properties are fetched or set.
     */
    public CkSocket(){
        super();
        address = null;
        password = -1;
        port = -1;
        state = SolviTecStates.Initial;
        lock = new ReentrantLock();
        splitResponseAvailable = lock.newCondition();
        result = new CkResult();
        // This map stays empty until a reply arrives, because every reply replaces result or
        // clears its map.
        result.response = new HashMap<>();
        mapPropietats = new HashMap<>();
        i_CurrOperation = 0;
    }

    /**
     * Called only from Connect, and returns true only when the unit answers the $57 request with
     * version 5. It throws IllegalStateException when host, port or seed is still unset, and
     * AlreadyRunningException when a receiver thread is still alive.
     */
    private boolean initializeConnection() throws IOException, NotSupportedException, InterruptedException {

        if (address != null && port != -1 && password != -1) {
            // ready is cleared first so the wait below cannot pass on a flag left over from an
            // earlier attempt.
            ready = false;
            // The sender ends once it has connected, so a live receiver counts as running. If it
            // is missing or dead, fresh threads replace both.
            if((senderThread != null && receiverThread != null) && receiverThread.isAlive()){
                throw new AlreadyRunningException();
            }
            else{
                receiverThread = new ReceiverThread(this);
                // Only the sender is started here; it is handed the receiver it works with.
                senderThread = new SenderThread(this, receiverThread);
                senderThread.start();
                // This busy-waits with 1 ms sleeps and no time limit, so if neither flag is ever
                // set the call never returns.
                while (!ready && !error){
                    Thread.sleep(1);
                }
                if (!error) {
                    // Handshake: field 1 of the reply to $47 is a key, and the answer is that key
                    // plus the seed. A key of 1000 with seed 234 sends "$57|1234#". A key request
                    // that fails disconnects before returning false.
                    if (!sendRequestToCk("$47#")) {
                        this.Disconnect();
                        return false;
                    }
                    // Field 1 is read only after a successful reply. A key reply with "0" in field
                    // 1 would already have been classed as an error by onCommandResponse, so a key
                    // of 0 fails the handshake.
                    int key = Integer.parseInt(splitResponse[1]);
                    key += password;
                    StringBuilder comando = new StringBuilder(250);
                    comando.append("$57|");
                    comando.append(key);
                    comando.append("#");
                    sendRequestToCk(comando.toString());
                    // Error_Code here belongs to the $57 reply. Code 1, which a timeout also sets,
                    // disconnects before returning false.
                    if (Error_Code == 1) {
                        this.Disconnect();
                        return false;
                    } else {
                        // Error codes other than 1 also reach this line. An error reply has "0" in
                        // field 1, which parses to version 0 and so disconnects and returns false.
                        int version = Integer.parseInt(splitResponse[1]);
                        if (version != 5) {
                            this.Disconnect();
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
                else{
                    // This teardown mirrors Disconnect but leaves the socket open and returns
                    // false instead of throwing. Because both thread fields are null afterwards, a
                    // later Disconnect throws NotRunningException.
                    senderThread = null;
                    receiverThread.interrupt();
                    while (receiverThread.isAlive()) {
                        TimeUnit.MILLISECONDS.sleep(10);
                    }
                    receiverThread = null;
                    return false;
                }
            }
        }
        // Reached when any of host, port or seed is still unset, for example when Connect was
        // never called.
        throw new IllegalStateException("You should set the address, the port and the password before initializing the connection");
    }

    /**
     * The property id on the wire is the Property ordinal, so reordering that enum changes which
     * setting is written. The cached copy changes only when the unit accepts the value.
     */
    private void setProperty(Property p, String s){
        // For a property at ordinal 3 set to "50", the command is "$60|3|50#". The value goes out
        // as text, unchecked.
        StringBuilder comando = new StringBuilder(250);
        comando.append("$60|");
        comando.append(p.ordinal());
        comando.append("|");
        comando.append(s);
        comando.append("#");
        // A failed or timed-out write leaves the cached value unchanged, so the getters keep
        // showing the last accepted value.
        if (sendRequestToCk(comando.toString())) {
            mapPropietats.put(p, s);
        }
    }

    /**
     * Each setter sends one $60 write through setProperty and returns nothing; to see whether it
     * worked, check ErrorCode afterwards.
     */
    public void setBCMaxCoins(String value) {
        setProperty(Property.BC_MAX_COINS, value);
    }
    public void setBCMinValue(String value) {
        setProperty(Property.BC_MIN_VALUE, value);
    }
    public void setCancelLowLevel(String value) {
        setProperty(Property.CANCEL_LOW_LEVEL, value);
    }
    public void setCancelValueEvents(String value) {
        setProperty(Property.CANCEL_VALUE_EVENT, value);
    }
    public void setConfigID(String value) {
        setProperty(Property.CONFIG_ID, value);
    }
    public void setCoinCashBoxDetect(String value) {
        setProperty(Property.COIN_CASHBOX_DETECT, value);
    }
    public void setDisableAutotext(String value) {
        setProperty(Property.DISABLE_AUTOTEXT, value);
    }
    public void setLightTime(String value) {
        setProperty(Property.LIGHT_TIME, value);
    }
    public void setLogDisable(String value) {
        setProperty(Property.LOG_DISABLE, value);
    }
    public void setMaxCoins(String value) {
        setProperty(Property.MAX_COINS, value);
    }
    public void setMaxPayout(String value) {
        setProperty(Property.MAX_PAYOUT, value);
    }
    public void setMinFastIn(String value) {
        setProperty(Property.MIN_FAST_IN, value);
    }
    public void setNLPAutoProtect(String value) {
        setProperty(Property.NLP_AUTO_PROTECT, value);
    }
    public void setNLPPercentValue(String value) {
        setProperty(Property.NLP_PERCENT_VALUE, value);
    }
    public void setNLPStartValue(String value) {
        setProperty(Property.NLP_START_VALUE, value);
    }
    public void setNoteLevelProtection(String value) {
        setProperty(Property.NOTE_LEVEL_PROTECTION, value);
    }
    public void setPayoutInterval(String value) {
        setProperty(Property.PAYOUT_INTERVAL, value);
    }
    public void setRejectIfClosed(String value) {
        setProperty(Property.REJECT_IF_CLOSED, value);
    }
    public void setCoinsLowLevel(String value) { setProperty(Property.COINS_LOW_LEVEL, value); }
    public void setDeviceType(String value) { setProperty(Property.DEVICE_TYPE, value); }
    public void setBarCodeLength(String value) { setProperty(Property.BARCODE_LENGTH, value); }
    public void setCriticalBehavior(String value) { setProperty(Property.CRITICAL_BEHAVIOR, value); }

    /**
     * The getters read only the local cache and send nothing. Each returns null until StartUp,
     * GetAllProperties or a successful setter has stored that property.
     */
    public String getBCMaxCoins() { return mapPropietats.get(Property.BC_MAX_COINS); }
    public String getBCMinValue() {
        return mapPropietats.get(Property.BC_MIN_VALUE);
    }
    public String getCancelLowLevel() {
        return mapPropietats.get(Property.CANCEL_LOW_LEVEL);
    }
    public String getCancelValueEvents() {
        return mapPropietats.get(Property.CANCEL_VALUE_EVENT);
    }
    public String getConfigID() {
        return mapPropietats.get(Property.CONFIG_ID);
    }
    public String getCoinCashBoxDetect() {
        return mapPropietats.get(Property.COIN_CASHBOX_DETECT);
    }
    public String getDisableAutotext() { return mapPropietats.get(Property.DISABLE_AUTOTEXT); }
    public String getLightTime() { return mapPropietats.get(Property.LIGHT_TIME); }
    public String getLogDisable() { return mapPropietats.get(Property.LOG_DISABLE); }
    public String getMaxCoins() { return mapPropietats.get(Property.MAX_COINS); }
    public String getMaxPayout() { return mapPropietats.get(Property.MAX_PAYOUT); }
    public String getMinFastIn() { return mapPropietats.get(Property.MIN_FAST_IN); }
    public String getNLPAutoProtect() { return mapPropietats.get(Property.NLP_AUTO_PROTECT); }
    public String getNLPPercentValue() { return mapPropietats.get(Property.NLP_PERCENT_VALUE); }
    public String getNLPStartValue() { return mapPropietats.get(Property.NLP_START_VALUE); }
    public String getNoteLevelProtection() { return mapPropietats.get(Property.NOTE_LEVEL_PROTECTION); }
    public String getPayoutInterval() { return mapPropietats.get(Property.PAYOUT_INTERVAL); }
    public String getRejectIfClosed() { return mapPropietats.get(Property.REJECT_IF_CLOSED); }
    public String getCoinsLowLevel() { return mapPropietats.get(Property.COINS_LOW_LEVEL); }
    /**
     * Returns 0 until AlternateOperation succeeds.
     */
    public Byte getCurrentOperation(){return i_CurrOperation;}
    public String getDeviceType(){return mapPropietats.get(Property.DEVICE_TYPE);}
    public String getBarCodeLength(){return mapPropietats.get(Property.BARCODE_LENGTH);}
    public String getCriticalBehavior(){return mapPropietats.get(Property.CRITICAL_BEHAVIOR);}

    /**
     * Returns the CkResult of the most recent reply, or null right after a timed-out or
     * interrupted request.
     */
    public CkResult getResult() {
        return result;
    }
    //Commands
    public boolean AbortTimer() {
        return sendRequestToCk("$0#");
    }
    public boolean AcceptPending() {
        return sendRequestToCk("$3#");
    }
    public boolean ActivateRefillMode() {
        return sendRequestToCk("$67#");
    }
    /**
     * The byte is appended as a decimal number, so operation 3 sends "$4|3#". The value is
     * remembered only when the unit accepts it.
     */
    public boolean AlternateOperation(byte operation) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$4|");
        comando.append(operation);
        comando.append("#");
        if (sendRequestToCk(comando.toString())) {
            i_CurrOperation = operation;
            return true;
        }
        return false;
    }
    public boolean CleanBulk(boolean complete) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$6|");
        // complete true becomes 1, so the command reads "$6|1#".
        comando.append(booleanToInt(complete));
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    public boolean CloseAll() {
        return sendRequestToCk("$7#");
    }
    /**
     * A successful reply must carry at least six fields, and fields 2 to 5 go into the map. An
     * error reply returns a CkResult with an empty map; a timeout returns null.
     */
    public CkResult CheckLevels() {
        if (sendRequestToCk("$5#")){
            result.response.put("LowLevelActive", splitResponse[2]);
            result.response.put("HopperFull", splitResponse[3]);
            result.response.put("CoinCashBoxState", splitResponse[4]);
            result.response.put("NoteCashBoxState", splitResponse[5]);
        }
        return result;
    }
    /**
     * Only the path is sent. The device, firmware version and data set that come back in fields 2
     * to 4 are stored in the map.
     */
    public CkResult CheckSmartFirmwareFile(String FullPathFile, SmartDevice Device, String FirmWareVersion, String DataSet) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$55|");
        comando.append(FullPathFile);
        comando.append("#");
        if(sendRequestToCk(comando.toString())){
            result.response.put("Device", splitResponse[2]);
            result.response.put("FirmWareVersion", splitResponse[3]);
            result.response.put("DataSet", splitResponse[4]);
        }
        return result;
    }
    /**
     * Host and seed are stored before the port check, so they stay set even when this returns
     * false.
     */
    public boolean Connect(String HostIP, int HostPort, int OfficePort, ConnTypes ConnectionType, int SecuritySeed) throws InterruptedException, NotSupportedException, IOException {
        address = HostIP;
        password = SecuritySeed;
        // Both ports must be in 1..65535 and must differ. Connect(host, 5000, 5000, ...) returns
        // false without touching the network and leaves the port fields as they were.
        if(HostPort < 1 || HostPort > 65535 || OfficePort < 1 || OfficePort > 65535 || HostPort == OfficePort){
            return false;
        } else{
            port = HostPort;
            this.officePort = OfficePort;
            connectionType = ConnectionType;
            return initializeConnection();
        }
    }
    /**
     * payBack true sends "$9|1#". The no-argument Disable further down sends "$9#" with no flag
     * field.
     */
    public boolean Disable(boolean payBack) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$9|");
        comando.append(booleanToInt(payBack));
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * The int goes out as given; nothing checks it against the operation set by
     * AlternateOperation.
     */
    public boolean DiscardOperation(int operation) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$52|");
        comando.append(operation);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    public boolean DiscardPayOperation() {
        return sendRequestToCk("$68#");
    }
    /**
     * Needs both thread references and otherwise throws NotRunningException, which also happens
     * after a failed connection attempt has cleared them. The sender reference is simply dropped,
     * while the receiver is interrupted and polled every 10 ms, with no limit, before the socket
     * closes.
     */
    public void Disconnect() throws IOException, InterruptedException {
        if (receiverThread != null &&  senderThread != null) {
            senderThread = null;
            receiverThread.interrupt();
            while (receiverThread.isAlive()) {
                TimeUnit.MILLISECONDS.sleep(10);
            }
            receiverThread = null;
            super.close();
        } else {
            throw new NotRunningException();
        }
    }
    /**
     * Lines are inserted unescaped, so a "|" inside one would be read as a field separator.
     * Display("A", "B", true) sends "$10|A|B|1#".
     */
    public boolean Display(String lineOne, String lineTwo, boolean useBigFont) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$10|");
        comando.append(lineOne);
        comando.append("|");
        comando.append(lineTwo);
        comando.append("|");
        comando.append(booleanToInt(useBigFont));
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * Sends the constant's getValue(). EmptyCashBoxEx uses the same $11 command but sends the
     * ordinal plus a note cash box id.
     */
    public Boolean EmptyCashBox(CashBoxConstants value) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$11|");
        comando.append(value.getValue());
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    public boolean EmptyDevice(CashBoxConstants value) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$12|");
        comando.append(value.getValue());
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * denoms and values become fields 1 and 2 exactly as given; nothing checks that their element
     * counts match.
     */
    public Boolean EmptyDeviceSpecific(String denoms, String values) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$13|");
        comando.append(denoms);
        comando.append("|");
        comando.append(values);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    public Boolean EmptyCashBoxEx(CashBoxConstants value, int noteCashBoxId) {
        StringBuilder comand = new StringBuilder();
        comand.append("$11|");
        // Here the cash box goes out as its enum position, not as getValue() as in EmptyCashBox.
        comand.append(value.ordinal());
        comand.append("|");
        comand.append(noteCashBoxId);
        comand.append("#");
        return sendRequestToCk(comand.toString());
    }
    public Boolean Enable() {
        return sendRequestToCk("$14#");
    }
    public Boolean Disable(){return sendRequestToCk("$9#");}
    /**
     * ForceCoinLevel(200, 10, true) sends "$15|200|10|1#".
     */
    public boolean ForceCoinLevel(int value, int level, boolean addToCurrentLevel) {
        return sendRequestToCk("$15|" + value + "|" + level + "|" + booleanToInt(addToCurrentLevel) + END_COMMAND);
    }
    /**
     * Maps reply fields 2 to 23 onto 22 properties in a fixed order, so the reply needs at least
     * 24 fields. A shorter reply throws ArrayIndexOutOfBoundsException part-way through, leaving
     * the properties written before it updated. Only the cache is written, never result.
     */
    private void allProperties() {
        mapPropietats.put(Property.BC_MAX_COINS, splitResponse[2]);
        mapPropietats.put(Property.BC_MIN_VALUE, splitResponse[3]);
        mapPropietats.put(Property.CANCEL_LOW_LEVEL, splitResponse[4]);
        mapPropietats.put(Property.CANCEL_VALUE_EVENT, splitResponse[5]);
        mapPropietats.put(Property.CONFIG_ID, splitResponse[6]);
        mapPropietats.put(Property.COIN_CASHBOX_DETECT, splitResponse[7]);
        mapPropietats.put(Property.DISABLE_AUTOTEXT, splitResponse[8]);
        mapPropietats.put(Property.LIGHT_TIME, splitResponse[9]);
        mapPropietats.put(Property.LOG_DISABLE, splitResponse[10]);
        mapPropietats.put(Property.MAX_COINS, splitResponse[11]);
        mapPropietats.put(Property.MAX_PAYOUT, splitResponse[12]);
        mapPropietats.put(Property.MIN_FAST_IN, splitResponse[13]);
        mapPropietats.put(Property.NLP_AUTO_PROTECT, splitResponse[14]);
        mapPropietats.put(Property.NLP_PERCENT_VALUE, splitResponse[15]);
        mapPropietats.put(Property.NLP_START_VALUE, splitResponse[16]);
        mapPropietats.put(Property.NOTE_LEVEL_PROTECTION, splitResponse[17]);
        mapPropietats.put(Property.PAYOUT_INTERVAL, splitResponse[18]);
        mapPropietats.put(Property.REJECT_IF_CLOSED, splitResponse[19]);
        mapPropietats.put(Property.COINS_LOW_LEVEL, splitResponse[20]);
        mapPropietats.put(Property.DEVICE_TYPE, splitResponse[21]);
        mapPropietats.put(Property.BARCODE_LENGTH, splitResponse[22]);
        mapPropietats.put(Property.CRITICAL_BEHAVIOR, splitResponse[23]);
    }

    /**
     * On success the returned CkResult's map stays empty, because the values go only into the
     * property cache that the getters read.
     */
    public CkResult GetAllProperties(){
        if(sendRequestToCk("$66#")){
            allProperties();
        }
        return result;
    }
    /**
     * resetValue true sends "$16|1#"; the reply's field 2 is stored as Value.
     */
    public CkResult GetBrokenCents(boolean resetValue) {
        StringBuilder comand = new StringBuilder();
        comand.append("$16|");
        comand.append(booleanToInt(resetValue));
        comand.append("#");
        if (sendRequestToCk(comand.toString())){
            result.response.put("Value", splitResponse[2]);
        }
        return result;
    }
    public CkResult GetCashBoxLevel() {
        // A reply holding only the two header fields stores nothing. Any longer reply is read up
        // to field 4, so it then needs five fields.
        if (sendRequestToCk("$17#") && splitResponse.length > 2){
            result.response.put("CountryCode", splitResponse[2]);
            result.response.put("Values", splitResponse[3]);
            result.response.put("Levels", splitResponse[4]);
        }
        return result;
    }
    /**
     * Country code commands send the code as given and store field 2 of the reply; GetCCDetails
     * and GetCCDenominations also store field 3.
     */
    public CkResult GetCCChange(String countryCode) {
        StringBuilder comand = new StringBuilder();
        comand.append("$77|");
        comand.append(countryCode);
        comand.append("#");
        if (sendRequestToCk(comand.toString())){
            result.response.put("Change",splitResponse[2]);
        }
        return result;
    }
    public CkResult GetCCDetails(String countryCode) {
        StringBuilder comand = new StringBuilder();
        comand.append("$86|");
        comand.append(countryCode);
        comand.append("#");
        if (sendRequestToCk(comand.toString())){
            result.response.put("Decimals", splitResponse[2]);
            result.response.put("Multiplier", splitResponse[3]);
        }
        return result;
    }
    public CkResult GetCCDenominations(String countryCode) {
        StringBuilder comand = new StringBuilder();
        comand.append("$78|");
        comand.append(countryCode);
        comand.append("#");
        if (sendRequestToCk(comand.toString())){
            result.response.put("Coins", splitResponse[2]);
            result.response.put("Notes", splitResponse[3]);
        }
        return result;
    }
    /**
     * Needs four fields; the coin and note counters come from fields 2 and 3.
     */
    public CkResult GetCounters() {
        if (sendRequestToCk("$24#")){
            result.response.put("CoinCounter", splitResponse[2]);
            result.response.put("NoteCounter", splitResponse[3]);
        }
        return result;
    }
    /**
     * denoms is passed through unchanged, and the levels come back as a single string in field 2.
     */
    public CkResult GetCurrentLevel(String denoms) {
        StringBuilder comand = new StringBuilder();
        comand.append("$19|");
        comand.append(denoms);
        comand.append("#");
        if(sendRequestToCk(comand.toString())){
            result.response.put("Levels", splitResponse[2]);
        }
        return result;
    }
    public CkResult GetDevices(){
        if(sendRequestToCk("$72#")){
            result.response.put("DeviceList", splitResponse[2]);
        }
        return result;
    }
    /**
     * The device goes out by getIndex(). DataSet is stored only when the reply has a fourth field.
     */
    public CkResult GetFirmwareVersion(LogicalDevice device) {
        StringBuilder comand = new StringBuilder();
        comand.append("$54|");
        comand.append(device.getIndex());
        comand.append("#");
        if(sendRequestToCk(comand.toString())) {
            result.response.put("FirmWareVersion", splitResponse[2]);
            if(splitResponse.length > 3) {
                result.response.put("DataSet", splitResponse[3]);
            }
        }
        return result;
    }
    /**
     * On success OtherCC is always in the map, set to the empty string when the reply has only
     * three fields.
     */
    public CkResult GetCountryCodes() {
        if(sendRequestToCk("$38#")) {
            result.response.put("MainCC", splitResponse[2]);
            if(splitResponse.length > 3) {
                result.response.put("OtherCC", splitResponse[3]);
            } else {
                result.response.put("OtherCC", "");
            }
        }
        return result;
    }
    public CkResult GetInhibitState(String countryCode, String denoms) {
        StringBuilder comand = new StringBuilder();
        comand.append("$21|");
        comand.append(countryCode);
        comand.append("|");
        comand.append(denoms);
        comand.append("#");
        if(sendRequestToCk(comand.toString())){
            result.response.put("Inhibits", splitResponse[2]);
        }
        return result;
    }
    /**
     * When the reply goes past field 2, fields 3 and 4 are both stored, so the reply then needs
     * five fields.
     */
    public CkResult GetLastIn(int operation, boolean detail) {
        StringBuilder comand = new StringBuilder();
        comand.append("$76|");
        comand.append(operation);
        comand.append("|");
        comand.append(booleanToInt(detail));
        comand.append("#");
        if (sendRequestToCk(comand.toString())){
            result.response.put("Detail", splitResponse[2]);
            if (splitResponse.length > 3){
                result.response.put("CountryCode",splitResponse[3]);
                result.response.put("AmountsOrDenom", splitResponse[4]);
            }
        }
        return result;
    }
    /**
     * cashbox true becomes 1. Denoms, quantities and country codes come back as three strings in
     * fields 2 to 4.
     */
    public CkResult GetLastLevels(int configId, boolean cashbox) {
        StringBuilder comand = new StringBuilder();
        comand.append("$79|");
        comand.append(configId);
        comand.append("|");
        comand.append(booleanToInt(cashbox));
        comand.append("#");
        if(sendRequestToCk(comand.toString())){
            result.response.put("Denoms", splitResponse[2]);
            result.response.put("Qtys", splitResponse[3]);
            result.response.put("CCs", splitResponse[4]);
        }
        return result;
    }
    /**
     * Reads field 2 only; the denominations are sent unchanged as the single argument.
     */
    public CkResult GetLowLevelNotes(String denoms){
        StringBuilder comand = new StringBuilder();
        comand.append("$8|");
        comand.append(denoms);
        comand.append("#");
        if (sendRequestToCk(comand.toString())){
            result.response.put("Levels", splitResponse[2]);
        }
        return result;
    }
    /**
     * Needs twelve fields. The stored keys follow the argument order of SetNetworkParams, except
     * for its trailing computed value.
     */
    public CkResult GetNetworkParams() {
        if (sendRequestToCk("$82#")){
            result.response.put("Hostname", splitResponse[2]);
            result.response.put("DHCPEnabled", splitResponse[3]);
            result.response.put("IP", splitResponse[4]);
            result.response.put("Gateway", splitResponse[5]);
            result.response.put("Mask", splitResponse[6]);
            result.response.put("DNS1", splitResponse[7]);
            result.response.put("DNS2", splitResponse[8]);
            result.response.put("MasterPort", splitResponse[9]);
            result.response.put("OfficePort", splitResponse[10]);
            result.response.put("Seed", splitResponse[11]);
        }
        return result;
    }
    /**
     * Uses the same one-argument, one-result layout as GetLowLevelNotes, under command $23.
     */
    public CkResult GetMaxLevel(String denoms) {
        StringBuilder comand = new StringBuilder();
        comand.append("$23|");
        comand.append(denoms);
        comand.append("#");
        if(sendRequestToCk(comand.toString())){
            result.response.put("Levels", splitResponse[2]);
        }
        return result;
    }
    /**
     * The reply's field 2 is stored as ID.
     */
    public CkResult GetUnikeId(){
        if(sendRequestToCk("$74#")){
            result.response.put("ID", splitResponse[2]);
        }
        return result;
    }
    /**
     * Pay(500, true) sends "$29|500|1#". The Boolean is never null, because sendRequestToCk always
     * yields a value.
     */
    public Boolean Pay(int value, boolean testOnly) {
        return sendRequestToCk("$29|" + value + "|" + booleanToInt(testOnly) + END_COMMAND);
    }
    /**
     * PaySpecific and PaySpecificEx build the same three-field layout and differ only in command
     * number, $30 versus $87.
     */
    public  Boolean PaySpecific(String denoms, String quantities, boolean testOnly) {
        StringBuilder comand = new StringBuilder();
        comand.append("$30|");
        comand.append(denoms);
        comand.append("|");
        comand.append(quantities);
        comand.append("|");
        comand.append(booleanToInt(testOnly));
        comand.append("#");
        return sendRequestToCk(comand.toString());
    }
    public Boolean PaySpecificEx(String denoms, String quantities, boolean testOnly) {
        StringBuilder comand = new StringBuilder();
        comand.append("$87|");
        comand.append(denoms);
        comand.append("|");
        comand.append(quantities);
        comand.append("|");
        comand.append(booleanToInt(testOnly));
        comand.append("#");
        return sendRequestToCk(comand.toString());
    }
    /**
     * Uses the same fixed-command pattern as AcceptPending, with command $32.
     */
    public Boolean RejectPending(){
        return sendRequestToCk("$32#");
    }
    public Boolean Reset() {
        return sendRequestToCk("$33#");
    }
    /**
     * Like EmptyCashBoxEx, this sends the constant's ordinal rather than getValue().
     */
    public Boolean ResetCounter(CashBoxConstants value) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$26|");
        comando.append(value.ordinal());
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    public Boolean SetCCChange(String countryCode, int change){
        StringBuilder comando = new StringBuilder(250);
        comando.append("$75|");
        comando.append(countryCode);
        comando.append("|");
        comando.append(change);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * Calendar.MONTH is zero-based, so March goes out as 2, while the day of month is one-based.
     * Hours use the 24-hour field.
     */
    public Boolean SetDateTime(Calendar calendar) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$81|");
        comando.append(calendar.get(Calendar.YEAR));
        comando.append("|");
        comando.append(calendar.get(Calendar.MONTH));
        comando.append("|");
        comando.append(calendar.get(Calendar.DAY_OF_MONTH));
        comando.append("|");
        comando.append(calendar.get(Calendar.HOUR_OF_DAY));
        comando.append("|");
        comando.append(calendar.get(Calendar.MINUTE));
        comando.append("|");
        comando.append(calendar.get(Calendar.SECOND));
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * code and text are sent unchecked; a "|" in the text would shift the fields.
     */
    public Boolean SetDisplayText(int code, String newText) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$71|");
        comando.append(code);
        comando.append("|");
        comando.append(newText);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    public Boolean SetInhibitState(String countryCode, String denoms, String values) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$36|");
        comando.append(countryCode);
        comando.append("|");
        comando.append(denoms);
        comando.append("|");
        comando.append(values);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * Sends the language's getIndex(), not its ordinal.
     */
    public Boolean SetLanguage(Languages language) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$70|");
        comando.append(language.getIndex());
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * The path is sent as plain text; any "|" or "#" in it lands in the command as is.
     */
    public boolean SetLogPath(String path) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$69|");
        comando.append(path);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * Uses the same denoms/values layout as SetMaxLevel, under command $27.
     */
    public  Boolean SetLowLevelNotes(String denoms, String values){
        StringBuilder comando = new StringBuilder(250);
        comando.append("$27|");
        comando.append(denoms);
        comando.append("|");
        comando.append(values);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    public Boolean SetMaxLevel(String denoms, String values){
        StringBuilder comando = new StringBuilder(250);
        comando.append("$35|");
        comando.append(denoms);
        comando.append("|");
        comando.append(values);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * The last field is the current time in milliseconds times 86400, halved, kept as a long. A
     * clock value of 1000 ms would give 43200000. The other values are sent in argument order.
     */
    public boolean SetNetworkParams(String hostname, boolean dhcpEnabled, String ip, String gateway, String mask, String dns1, String dns2, int masterPort, int officePort, int seed) {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        long epoch = (date.getTime() * 24 * 3600) / 2;
        StringBuilder comando = new StringBuilder(250);
        comando.append("$83|");
        comando.append(hostname);
        comando.append("|");
        comando.append(booleanToInt(dhcpEnabled));
        comando.append("|");
        comando.append(ip);
        comando.append("|");
        comando.append(gateway);
        comando.append("|");
        comando.append(mask);
        comando.append("|");
        comando.append(dns1);
        comando.append("|");
        comando.append(dns2);
        comando.append("|");
        comando.append(masterPort);
        comando.append("|");
        comando.append(officePort);
        comando.append("|");
        comando.append(seed);
        comando.append("|");
        comando.append(epoch);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * Like GetAllProperties, a successful reply refreshes the property cache from fields 2 to 23
     * and leaves the returned map empty.
     */
    public CkResult StartUp(int configId, int device) {
        StringBuilder comand = new StringBuilder();
        comand.append("$39|");
        comand.append(configId);
        comand.append("|");
        comand.append(device);
        comand.append("#");
        if(sendRequestToCk(comand.toString())){
            allProperties();
        }
        return result;
    }
    /**
     * The operation number is sent as given, and field 2 of the reply is stored as Value.
     */
    public CkResult TargetValue(int operation) {
        StringBuilder comand = new StringBuilder();
        comand.append("$51|");
        comand.append(operation);
        comand.append("#");
        if(sendRequestToCk(comand.toString())) {
            result.response.put("Value", splitResponse[2]);
        }
        return result;
    }
    /**
     * Uses the same fixed-command pattern, with $48; it does not stop the threads or close the
     * socket.
     */
    public Boolean Terminate() {
        return sendRequestToCk("$48#");
    }
    /**
     * Totalize(1000, false) sends "$42|1000|0#".
     */
    public Boolean Totalize(int value, boolean autoClose) {
        StringBuilder comando = new StringBuilder(250);
        comando.append("$42|");
        comando.append(value);
        comando.append("|");
        comando.append(booleanToInt(autoClose));
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * Device is appended through its string form, not an index.
     */
    public Boolean UpdateSmartFirmware(String FullPathFile, SmartDevice Device){
        StringBuilder comando = new StringBuilder(250);
        comando.append("$56|");
        comando.append(FullPathFile);
        comando.append("|");
        comando.append(Device);
        comando.append("#");
        return sendRequestToCk(comando.toString());
    }
    /**
     * Checks Error_Code instead of the return value; the two agree, because sendRequestToCk
     * returns Error_Code == 0. After a timeout, result is null and is returned as it is.
     */
    public CkResult ValueIn(int operation) {
        StringBuilder comand = new StringBuilder();
        comand.append("$43|");
        comand.append(operation);
        comand.append("#");
        sendRequestToCk(comand.toString());
        if (Error_Code == 0){
            result.response.put("Value", splitResponse[2]);
        }
        return result;
    }
    /**
     * ValueOut and ValueToCashBox each store field 2 of their reply as Value.
     */
    public CkResult ValueOut(){
        if(sendRequestToCk("$44#")) {
            result.response.put("Value", splitResponse[2]);
        }
        return result;
    }
    public CkResult ValueToCashBox(){
        if(sendRequestToCk("$45#")){
            result.response.put("Value", splitResponse[2]);
        }
        return result;
    }

    /**
     * Sends one command and blocks up to one minute for its reply. The lock serialises callers, so
     * only one request is in flight at a time. Returns true only when the reply was not an error.
     * On timeout Error_Code becomes 1 with "Timeout", and on an interrupt 1 with "Interrupted",
     * whose flag is set again; result stays null, so methods that return result hand back null.
     */
    private Boolean sendRequestToCk(String requestToCk) {

        lock.lock();
        try {
            // Clearing result first is what lets the loop tell a fresh reply from the previous
            // one; onCommandResponse creates the new CkResult.
            result = null;
            senderThread.sendRequestToCk(requestToCk);
            // The budget is one minute in total. awaitNanos returns the time left, so spurious
            // wakeups shorten the remaining wait rather than resetting it.
            long nanos = TimeUnit.MINUTES.toNanos(1);
            for (; ; ) {
                if (result != null) {
                    break;
                }
                if (nanos <= 0L) {
                    if(result == null){
                        Error_Code = 1;
                        Error_Description = "Timeout";
                    }
                    break;
                }
                // awaitNanos releases the lock while waiting, which lets onCommandResponse take it
                // and deliver the reply.
                nanos = splitResponseAvailable.awaitNanos(nanos);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            Error_Code = 1;
            Error_Description = "Interrupted";
        } finally {
            lock.unlock();
        }
        return Error_Code == 0;
    }

    @Override
    public void onCommandResponse(String response) {
        // Takes the same lock as sendRequestToCk, so a reply waits while a caller is between
        // locking and awaiting.
        lock.lock();
        // A reply such as "R|0|12|Busy" splits into four fields, which sets Error_Code to 12 and
        // Error_Description to "Busy".
        splitResponse = response.split(Pattern.quote(PIPE));
        // result is null while a request is waiting, so each answered request gets a fresh
        // CkResult; otherwise the existing map is cleared.
        if (result == null){
            result = new CkResult();
        }
        if(result.response == null){
            result.response = new HashMap<>();
        } else{
            result.response.clear();
        }
        // Each reply starts as a success; only a "0" status changes that.
        Error_Code = 0;
        Error_Description = "";
        if (splitResponse[1].equals("0")) {
            // A status of "0" marks an error reply carrying code and description
            Error_Code = Integer.parseInt(splitResponse[2]);
            Error_Description = splitResponse[3];
        }
        // Wakes the caller blocked in awaitNanos, which then sees result is non-null and returns.
        splitResponseAvailable.signal();
        lock.unlock();
    }
    /**
     * Returns the same value as ErrorCode().
     */
    public int getError_Code(){
        return Error_Code;
    }
    public String getError_Description(){
        return Error_Description;
    }
    /**
     * Joins keys with commas, then a pipe, then the values with commas. {"50":3, "100":1} can give
     * "50,100|3,1", in HashMap iteration order, but each key stays paired with its value because
     * both come from one pass. An empty map gives "|".
     */
    private String prepareHashMapForCk(HashMap<String, Integer> hashMapStr){
        String keys = "";
        String values = "";
        boolean first = true;
        for (Map.Entry<String, Integer> entry : hashMapStr.entrySet()) {
            if(!first){
                keys += ",";
                values += ",";
            }
            first = false;
            keys += entry.getKey();
            values += entry.getValue();
        }
        return keys + PIPE + values;
    }
    /**
     * Builds the same "keys|values" shape as prepareHashMapForCk, but each inhibit state is
     * written as its enum ordinal.
     */
    private String prepareInhibitForCk(HashMap<String, InhibitStates> hashMapInh) {
        String keys = "";
        String inhibits = "";
        boolean first = true;
        for (Map.Entry<String, InhibitStates> entry : hashMapInh.entrySet()) {
            if(!first){
                keys += ",";
                inhibits += ",";
            }
            first = false;
            keys += entry.getKey();
            inhibits += entry.getValue().ordinal();
        }
        return keys + PIPE + inhibits;
    }
    /**
     * Maps true to 1 and false to 0 for every flag field in the commands.
     */
    private int booleanToInt(boolean b){
        return (b) ? 1 : 0;
    }
}
