/*
 * Defines the Transport and Status enums, which carry protobuf wire numbers. Each constant stores
 * its number, getNumber returns it, and forNumber maps a number back to its constant or to null.
 * The value map and the verifier given to the protobuf runtime both delegate to forNumber, so all
 * three agree on which numbers are known. Transport lists link types and Status lists connection
 * states.
 */
package com.meldevio.plugins.dashcam;

public  final class Enumerations {
  /**
   * Holds only nested enums, so it cannot be instantiated from outside.
   */
  private Enumerations() {}
  /**
   * No extensions are declared, so there is nothing to register.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public enum Transport
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>ble = 1;</code>
     */
    ble(1),
    /**
     * <code>btClassic = 2;</code>
     */
    btClassic(2),
    /**
     * <code>wifi = 3;</code>
     */
    wifi(3),
    /**
     * <code>wifiDirect = 4;</code>
     */
    wifiDirect(4);

    /**
     * <code>ble = 1;</code>
     */
    public static final int ble_VALUE = 1;
    /**
     * <code>btClassic = 2;</code>
     */
    public static final int btClassic_VALUE = 2;
    /**
     * <code>wifi = 3;</code>
     */
    public static final int wifi_VALUE = 3;
    /**
     * <code>wifiDirect = 4;</code>
     */
    public static final int wifiDirect_VALUE = 4;


    /**
     * The wire number; for example, wifi gives 3.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Transport valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Numbers 1 to 4 map to their constants, and anything else, such as 0 or 5, returns null, so
     * callers must check for null when reading unknown values.
     */
    public static Transport forNumber(int value) {
      switch (value) {
        case 1: return ble;
        case 2: return btClassic;
        case 3: return wifi;
        case 4: return wifiDirect;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<Transport>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Lookup table handed to the protobuf runtime; it holds no table of its own and calls
     * forNumber.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        Transport> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Transport>() {
            public Transport findValueByNumber(int number) {
              return Transport.forNumber(number);
            }
          };

    /**
     * Accepts exactly the numbers forNumber recognizes, 1 to 4.
     */
    public static com.google.protobuf.Internal.EnumVerifier internalGetVerifier() { return number -> forNumber(number) != null; }


    /**
     * Fixed per constant at declaration.
     */
    private final int value;

    private Transport(int value) {
      this.value = value;
    }
  }

  /**
   * <pre>
   * Connection Status
   * </pre>
   */
  public enum Status
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>connectionError = 1;</code>
     */
    connectionError(1),
    /**
     * <code>notScanning = 2;</code>
     */
    notScanning(2),
    /**
     * <code>scanning = 3;</code>
     */
    scanning(3),
    /**
     * <code>connecting = 4;</code>
     */
    connecting(4),
    /**
     * <code>connected = 5;</code>
     */
    connected(5);

    /**
     * <code>connectionError = 1;</code>
     */
    public static final int connectionError_VALUE = 1;
    /**
     * <code>notScanning = 2;</code>
     */
    public static final int notScanning_VALUE = 2;
    /**
     * <code>scanning = 3;</code>
     */
    public static final int scanning_VALUE = 3;
    /**
     * <code>connecting = 4;</code>
     */
    public static final int connecting_VALUE = 4;
    /**
     * <code>connected = 5;</code>
     */
    public static final int connected_VALUE = 5;


    /**
     * The wire number; for example, connected gives 5.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Status valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Numbers 1 to 5 map to their constants, while 0 or 6 returns null.
     */
    public static Status forNumber(int value) {
      switch (value) {
        case 1: return connectionError;
        case 2: return notScanning;
        case 3: return scanning;
        case 4: return connecting;
        case 5: return connected;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<Status>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Same delegation as the Transport map, here to Status.forNumber.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        Status> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Status>() {
            public Status findValueByNumber(int number) {
              return Status.forNumber(number);
            }
          };

    /**
     * Accepts exactly 1 to 5, the numbers forNumber recognizes.
     */
    public static com.google.protobuf.Internal.EnumVerifier internalGetVerifier() { return number -> forNumber(number) != null; }


    private final int value;

    private Status(int value) {
      this.value = value;
    }
  }

}
