/*
 * Defines a protobuf-lite message, Settings, and four enums that translate between integers and
 * named constants. Each enum stores its number in a final field, returns it from getNumber, and
 * maps it back through forNumber, which returns null for any number it does not list. A per-enum
 * EnumLiteMap delegates to forNumber so the protobuf runtime can resolve numbers the same way.
 * Settings declares no fields. A default instance, made immutable when the class loads, is the
 * prototype for every parse method, for newBuilder and for the lazily built parser. dynamicMethod
 * answers the runtime's requests for instances, builders, merging and the parser.
 */
package com.meldevio.dashcam.ambarella;

/**
 * Only a holder for nested types: it has a private constructor and no instance members, so it is
 * never instantiated.
 */
public final class Constants {
    private Constants() {}
    /**
     * No extensions are declared here, so the method adds nothing to the registry. Callers that
     * register every type's extensions can still call it without effect.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }
    /**
     * Declares no accessors because Settings has no fields. Both Settings and its Builder
     * implement it, so code typed against this interface accepts either.
     */
    public interface SettingsOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {
    }
    /**
     * An empty message whose only content on the wire is unknown fields. Its nested Key enum
     * carries the setting numbers, which are not stored in the message itself.
     */
    public  static final class Settings extends
            com.google.protobuf.GeneratedMessageLite<
                    Settings, Settings.Builder> implements
            SettingsOrBuilder {
        /**
         * Private, so instances come only from the static initializer, the NEW_MUTABLE_INSTANCE
         * case of dynamicMethod and the parse paths that go through it.
         */
        private Settings() {
        }
        /**
         * Numbers 1 to 31 with no gaps. There is no constant for 0, so Key.forNumber(0) returns
         * null.
         */
        public enum Key
                implements com.google.protobuf.Internal.EnumLite {
            /**
             * The argument to each constant is the number getNumber reports. It must agree with
             * the matching _VALUE constant and with the case in forNumber, or lookups in the two
             * directions will disagree.
             */
            SCREEN_SAVER(1),
            NUMBER_PLATE(2),
            PARKING_MODE(3),
            ANNOUNCEMENTS(4),
            SPEED_DISPLAY(5),
            VIDEO_RESOLUTION(6),
            EXPOSURE(7),
            VIDEO_LENGTH(8),
            TIME_LAPSE(9),
            DUAL_FILES(10),
            AUDIO(11),
            TIME_STAMP(12),
            SPEED_STAMP(13),
            GPS_STAMP(14),
            MODEL_STAMP(15),
            SCREEN_DIMMING(16),
            ROTATE_DISPLAY(17),
            LANGUAGE(18),
            COUNTRY(19),
            TIME_ZONES(20),
            CAMERA_CLOCK(21),
            SPEED_UNITS(22),
            G_SENSOR(23),
            DEVICE_SOUNDS(24),
            DEFAULT_SETTING(25),
            GPS_INFO(26),
            KEEP_USER_SETTINGS(27),
            AUTO_POWER_OFF(28),
            SYSTEM_INFO(29),
            NEXTBASE_SYSTEM_INFO(30),
            /**
             * Key.APP_STATUS is 31, while Notification.APP_STATUS further down is 1. Code that
             * handles both enums must qualify the name, or it may compare numbers from different
             * enums.
             */
            APP_STATUS(31),
            ;
            /**
             * These compile-time constants repeat the constructor numbers so they can be used in
             * switch case labels, which cannot call getNumber().
             */
            public static final int SCREEN_SAVER_VALUE = 1;
            public static final int NUMBER_PLATE_VALUE = 2;
            public static final int PARKING_MODE_VALUE = 3;
            public static final int ANNOUNCEMENTS_VALUE = 4;
            public static final int SPEED_DISPLAY_VALUE = 5;
            public static final int VIDEO_RESOLUTION_VALUE = 6;
            public static final int EXPOSURE_VALUE = 7;
            public static final int VIDEO_LENGTH_VALUE = 8;
            public static final int TIME_LAPSE_VALUE = 9;
            public static final int DUAL_FILES_VALUE = 10;
            public static final int AUDIO_VALUE = 11;
            public static final int TIME_STAMP_VALUE = 12;
            public static final int SPEED_STAMP_VALUE = 13;
            public static final int GPS_STAMP_VALUE = 14;
            public static final int MODEL_STAMP_VALUE = 15;
            public static final int SCREEN_DIMMING_VALUE = 16;
            public static final int ROTATE_DISPLAY_VALUE = 17;
            public static final int LANGUAGE_VALUE = 18;
            public static final int COUNTRY_VALUE = 19;
            public static final int TIME_ZONES_VALUE = 20;
            public static final int CAMERA_CLOCK_VALUE = 21;
            public static final int SPEED_UNITS_VALUE = 22;
            public static final int G_SENSOR_VALUE = 23;
            public static final int DEVICE_SOUNDS_VALUE = 24;
            public static final int DEFAULT_SETTING_VALUE = 25;
            public static final int GPS_INFO_VALUE = 26;
            public static final int KEEP_USER_SETTINGS_VALUE = 27;
            public static final int AUTO_POWER_OFF_VALUE = 28;
            public static final int SYSTEM_INFO_VALUE = 29;
            public static final int NEXTBASE_SYSTEM_INFO_VALUE = 30;
            public static final int APP_STATUS_VALUE = 31;

            /**
             * Returns the number given to the constructor, for example 11 for AUDIO.
             */
            @Override
            public final int getNumber() {
                return value;
            }

            /**
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static Key valueOf(int value) {
                // Kept only as an alias: it calls forNumber and has the same null result for
                // unknown numbers.
                return forNumber(value);
            }

            /**
             * A plain switch from number to constant. forNumber(11) yields AUDIO, and both 0 and
             * 32 fall to the default branch and return null, so callers must check for null before
             * using the result.
             */
            public static Key forNumber(int value) {
                switch (value) {
                    case 1: return SCREEN_SAVER;
                    case 2: return NUMBER_PLATE;
                    case 3: return PARKING_MODE;
                    case 4: return ANNOUNCEMENTS;
                    case 5: return SPEED_DISPLAY;
                    case 6: return VIDEO_RESOLUTION;
                    case 7: return EXPOSURE;
                    case 8: return VIDEO_LENGTH;
                    case 9: return TIME_LAPSE;
                    case 10: return DUAL_FILES;
                    case 11: return AUDIO;
                    case 12: return TIME_STAMP;
                    case 13: return SPEED_STAMP;
                    case 14: return GPS_STAMP;
                    case 15: return MODEL_STAMP;
                    case 16: return SCREEN_DIMMING;
                    case 17: return ROTATE_DISPLAY;
                    case 18: return LANGUAGE;
                    case 19: return COUNTRY;
                    case 20: return TIME_ZONES;
                    case 21: return CAMERA_CLOCK;
                    case 22: return SPEED_UNITS;
                    case 23: return G_SENSOR;
                    case 24: return DEVICE_SOUNDS;
                    case 25: return DEFAULT_SETTING;
                    case 26: return GPS_INFO;
                    case 27: return KEEP_USER_SETTINGS;
                    case 28: return AUTO_POWER_OFF;
                    case 29: return SYSTEM_INFO;
                    case 30: return NEXTBASE_SYSTEM_INFO;
                    case 31: return APP_STATUS;
                    default: return null;
                }
            }

            /**
             * Returns the one shared map instance. Every lookup through it ends in forNumber.
             */
            public static com.google.protobuf.Internal.EnumLiteMap<Key>
            internalGetValueMap() {
                return internalValueMap;
            }
            /**
             * Anonymous EnumLiteMap created once when the enum loads. It adds no table of its own
             * and relies entirely on the switch in forNumber.
             */
            private static final com.google.protobuf.Internal.EnumLiteMap<
                    Key> internalValueMap =
                    new com.google.protobuf.Internal.EnumLiteMap<Key>() {
                        // Delegating here keeps the runtime's lookups identical to direct
                        // forNumber calls, including the null result for numbers that are not
                        // listed.
                        @Override
                        public Key findValueByNumber(int number) {
                            return Key.forNumber(number);
                        }
                    };

            /**
             * Set once in the constructor and never changed, so a constant's number is fixed for
             * the life of the program.
             */
            private final int value;

            /**
             * Enum constructors run only for the listed constants, so no other value ever reaches
             * this field.
             */
            private Key(int value) {
                this.value = value;
            }
        }


        /**
         * The shared prototype behind every parse, builder and parser in this class. It is
         * assigned in the static block below rather than inline.
         */
        private static final Settings DEFAULT_INSTANCE;

        static {
            // Created and then made immutable inside one static block. This completes before any
            // static method of the class can run, so no caller sees a mutable default.
            DEFAULT_INSTANCE = new Settings();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * With no declared fields, serialisation consists only of the unknown fields. A message
         * parsed from bytes with unrecognised tags writes those tags back out.
         */
        @Override
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            unknownFields.writeTo(output);
        }

        /**
         * Caches the size in memoizedSerializedSize. The value -1 means it has not been computed
         * yet.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            // A cached size is returned as is and is never recomputed here. The cache therefore
            // assumes the unknown fields do not change after the first call.
            if (size != -1) return size;

            // The size is the unknown fields' size alone. For the default instance with no unknown
            // fields this is 0, stored on the first call and returned by later calls.
            size = 0;
            size += unknownFields.getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }


        /**
         * Every parseFrom overload passes DEFAULT_INSTANCE as the prototype to the library.
         * Malformed input ends in InvalidProtocolBufferException, or IOException for the stream
         * forms.
         */
        public static Settings parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        /**
         * Same as the ByteString form, but uses the given registry. With no extensions registered
         * by this class, the registry has nothing of its own to resolve here.
         */
        public static Settings parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        /**
         * The byte-array form reads the whole array as one message.
         */
        public static Settings parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        /**
         * The byte-array form with an extension registry, delegating in the same way.
         */
        public static Settings parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        /**
         * The InputStream form reads until the stream ends, so the stream must hold exactly one
         * message.
         */
        public static Settings parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        /**
         * The InputStream form with a registry, otherwise the same.
         */
        public static Settings parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then only that many bytes. This lets several Settings
         * messages follow each other on one stream, unlike parseFrom(InputStream).
         */
        public static Settings parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        /**
         * The length-delimited form with an extension registry.
         */
        public static Settings parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        /**
         * Parses from a CodedInputStream the caller already holds, so the caller controls its
         * position and limits.
         */
        public static Settings parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        /**
         * The CodedInputStream form with an extension registry.
         */
        public static Settings parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builds from the default instance, so a new builder starts with no unknown fields.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        /**
         * Starts from the default state and merges prototype into it.
         */
        public static Builder newBuilder(Settings prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * Has no setters because the message has no fields. It exists so the runtime's
         * builder-based APIs still work for this type.
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        Settings, Builder> implements
                SettingsOrBuilder {
            /**
             * Passes DEFAULT_INSTANCE to the base builder as its starting message. The constructor
             * is private, and the NEW_BUILDER case below is how it gets called.
             */
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        /**
         * The single entry point through which the runtime asks this message for instances,
         * builders, merging, initialisation checks and the parser. Any request not handled in the
         * switch ends in UnsupportedOperationException.
         */
        @Override
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                // Gives the runtime a fresh, empty, mutable message to parse into or merge into.
                case NEW_MUTABLE_INSTANCE: {
                    return new Settings();
                }
                // Answers with a non-null object, since Settings has no required fields that could
                // be missing.
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                // Nothing needs freezing because the message has no repeated or message-typed
                // fields.
                case MAKE_IMMUTABLE: {
                    return null;
                }
                // The only caller of the private Builder constructor.
                case NEW_BUILDER: {
                    return new Builder();
                }
                // There are no fields to merge or compare, so the case returns this without
                // reading either argument.
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    Settings other = (Settings) arg1;
                    return this;
                }
                // Reads the input into this message. Every field becomes an unknown field because
                // Settings declares no field numbers.
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input =
                            (com.google.protobuf.CodedInputStream) arg0;
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry =
                            (com.google.protobuf.ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        // Loops until the input is exhausted or an unknown field tells it to stop.
                        // Each pass consumes exactly one tag and its payload.
                        while (!done) {
                            // readTag returns 0 at the end of input, which the case 0 branch uses
                            // to stop.
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                default: {
                                    // For example, tag 8 (field 1, varint) is not a known field
                                    // and is kept in unknownFields. A false return means an
                                    // end-group tag closed this message, so the loop stops there.
                                    if (!parseUnknownField(tag, input)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // dynamicMethod declares no checked exceptions, so the parse error is
                        // wrapped in a RuntimeException. The partly filled message is attached
                        // with setUnfinishedMessage before wrapping.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (java.io.IOException e) {
                        // A plain IOException is first turned into an
                        // InvalidProtocolBufferException with the same text. Both kinds of failure
                        // therefore leave this method in the same wrapped form.
                        throw new RuntimeException(
                                new com.google.protobuf.InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    } finally {
                    }
                    // falls through: merging returns the default instance
                }
                // Also the result of a successful MERGE_FROM_STREAM, which falls through to this
                // case.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                // Builds the parser only on first request. Later calls return the cached field.
                case GET_PARSER: {
                    // The unlocked check avoids synchronising once PARSER is set. PARSER is
                    // volatile, so a thread that sees it non-null also sees a fully built parser.
                    if (PARSER == null) {    synchronized (Settings.class) {
                        // Re-checks under the class lock, so two threads racing on the first call
                        // create only one parser.
                        if (PARSER == null) {
                            // The parser is built around DEFAULT_INSTANCE, so it produces Settings
                            // messages through the same paths as the parseFrom methods.
                            PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                    }
                    return PARSER;
                }
            }
            // Reached for any MethodToInvoke value not handled in the switch above.
            throw new UnsupportedOperationException();
        }


        /**
         * Returns the shared immutable instance, not a copy. It is the same object every parse and
         * builder starts from.
         */
        public static Settings getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Null until the GET_PARSER case first runs. It is volatile for the double-checked locking
         * in that case.
         */
        private static volatile com.google.protobuf.Parser<Settings> PARSER;

        /**
         * Asks the default instance for its parser instead of reading PARSER directly, so callers
         * never see the field before it is set.
         */
        public static com.google.protobuf.Parser<Settings> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }


    /**
     * Numbers come in separate runs: 1–10, 20–30, 40–50, 60–70 and 90–94. A number in a gap, such
     * as 15, has no constant.
     */
    public enum Notification
            implements com.google.protobuf.Internal.EnumLite {
        APP_STATUS(1),
        ERROR(2),
        INFO(3),
        GET_FILE_COMPLETE(4),
        GET_FILE_FAIL(5),
        PUT_FILE_COMPLETE(6),
        PUT_FILE_FAIL(7),
        WARNING(8),
        DISCONNECT_HDMI(9),
        DISCONNECT_SHUTDOWN(10),
        STARTING_VIDEO_RECORD(20),
        VIDEO_RECORD_COMPLETE(21),
        PHOTO_TAKEN(22),
        CONTINUE_CAPTURE_START(23),
        CONTINUE_CAPTURE_STOP(24),
        CONTINUE_BURST_START(25),
        CONTINUE_BURST_COMPLETE(26),
        LOW_BATTERY_WARNING(27),
        LOW_STORAGE_WARNING(28),
        TIMELAPSE_VIDEO_STATUS(29),
        TIMELAPSE_PHOTO_STATUS(30),
        CAMERA_CONNECT_TO_PC(40),
        LOG_UPDATED(41),
        POWER_MODE_CHANGE(42),
        VF_START(43),
        VF_STOP(44),
        AUTO_FILE_DELETE(45),
        STORAGE_RUNOUT(46),
        STORAGE_IO_ERROR(47),
        LOW_SPEED_CARD(48),
        MUXER_INDEX_LIMIT(49),
        MUXER_FILE_SIZE_LIMIT(50),
        CARD_REMOVED(60),
        CARD_INSERTED(61),
        CANNOT_ISSUE_PIV(62),
        START_EVENT_RECORD(63),
        EVENT_RECORD_COMPLETE(64),
        FORCE_DISCONNECT(65),
        MENU_ON(66),
        MENU_OFF(67),
        THUMB_MOTION_ON(68),
        THUMB_MOTION_OFF(69),
        FILE_COMPLETE(70),
        ECALL_STATUS(90),
        ECALL_CRASH_DETECTED(91),
        EMERGENCY_SOS(92),
        ALEXA_STATUS(93),
        SETTING_CHANGED(94),
        ;
        /**
         * Compile-time copies of the constructor numbers, usable as switch case labels. Adding a
         * constant needs a matching line here and a case in forNumber.
         */
        public static final int APP_STATUS_VALUE = 1;
        public static final int ERROR_VALUE = 2;
        public static final int INFO_VALUE = 3;
        public static final int GET_FILE_COMPLETE_VALUE = 4;
        public static final int GET_FILE_FAIL_VALUE = 5;
        public static final int PUT_FILE_COMPLETE_VALUE = 6;
        public static final int PUT_FILE_FAIL_VALUE = 7;
        public static final int WARNING_VALUE = 8;
        public static final int DISCONNECT_HDMI_VALUE = 9;
        public static final int DISCONNECT_SHUTDOWN_VALUE = 10;
        public static final int STARTING_VIDEO_RECORD_VALUE = 20;
        public static final int VIDEO_RECORD_COMPLETE_VALUE = 21;
        public static final int PHOTO_TAKEN_VALUE = 22;
        public static final int CONTINUE_CAPTURE_START_VALUE = 23;
        public static final int CONTINUE_CAPTURE_STOP_VALUE = 24;
        public static final int CONTINUE_BURST_START_VALUE = 25;
        public static final int CONTINUE_BURST_COMPLETE_VALUE = 26;
        public static final int LOW_BATTERY_WARNING_VALUE = 27;
        public static final int LOW_STORAGE_WARNING_VALUE = 28;
        public static final int TIMELAPSE_VIDEO_STATUS_VALUE = 29;
        public static final int TIMELAPSE_PHOTO_STATUS_VALUE = 30;
        public static final int CAMERA_CONNECT_TO_PC_VALUE = 40;
        public static final int LOG_UPDATED_VALUE = 41;
        public static final int POWER_MODE_CHANGE_VALUE = 42;
        public static final int VF_START_VALUE = 43;
        public static final int VF_STOP_VALUE = 44;
        public static final int AUTO_FILE_DELETE_VALUE = 45;
        public static final int STORAGE_RUNOUT_VALUE = 46;
        public static final int STORAGE_IO_ERROR_VALUE = 47;
        public static final int LOW_SPEED_CARD_VALUE = 48;
        public static final int MUXER_INDEX_LIMIT_VALUE = 49;
        public static final int MUXER_FILE_SIZE_LIMIT_VALUE = 50;
        public static final int CARD_REMOVED_VALUE = 60;
        public static final int CARD_INSERTED_VALUE = 61;
        public static final int CANNOT_ISSUE_PIV_VALUE = 62;
        public static final int START_EVENT_RECORD_VALUE = 63;
        public static final int EVENT_RECORD_COMPLETE_VALUE = 64;
        public static final int FORCE_DISCONNECT_VALUE = 65;
        public static final int MENU_ON_VALUE = 66;
        public static final int MENU_OFF_VALUE = 67;
        public static final int THUMB_MOTION_ON_VALUE = 68;
        public static final int THUMB_MOTION_OFF_VALUE = 69;
        public static final int FILE_COMPLETE_VALUE = 70;
        public static final int ECALL_STATUS_VALUE = 90;
        public static final int ECALL_CRASH_DETECTED_VALUE = 91;
        public static final int EMERGENCY_SOS_VALUE = 92;
        public static final int ALEXA_STATUS_VALUE = 93;
        public static final int SETTING_CHANGED_VALUE = 94;

        /**
         * Returns the stored number, for example 22 for PHOTO_TAKEN.
         */
        @Override
        public final int getNumber() {
            return value;
        }

        /**
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static Notification valueOf(int value) {
            // An alias for forNumber with the same null result.
            return forNumber(value);
        }

        /**
         * forNumber(22) returns PHOTO_TAKEN, while 11, 35 or 95 reach the default branch and
         * return null. There is no constant for 0, so a zero also returns null.
         */
        public static Notification forNumber(int value) {
            switch (value) {
                case 1: return APP_STATUS;
                case 2: return ERROR;
                case 3: return INFO;
                case 4: return GET_FILE_COMPLETE;
                case 5: return GET_FILE_FAIL;
                case 6: return PUT_FILE_COMPLETE;
                case 7: return PUT_FILE_FAIL;
                case 8: return WARNING;
                case 9: return DISCONNECT_HDMI;
                case 10: return DISCONNECT_SHUTDOWN;
                case 20: return STARTING_VIDEO_RECORD;
                case 21: return VIDEO_RECORD_COMPLETE;
                case 22: return PHOTO_TAKEN;
                case 23: return CONTINUE_CAPTURE_START;
                case 24: return CONTINUE_CAPTURE_STOP;
                case 25: return CONTINUE_BURST_START;
                case 26: return CONTINUE_BURST_COMPLETE;
                case 27: return LOW_BATTERY_WARNING;
                case 28: return LOW_STORAGE_WARNING;
                case 29: return TIMELAPSE_VIDEO_STATUS;
                case 30: return TIMELAPSE_PHOTO_STATUS;
                case 40: return CAMERA_CONNECT_TO_PC;
                case 41: return LOG_UPDATED;
                case 42: return POWER_MODE_CHANGE;
                case 43: return VF_START;
                case 44: return VF_STOP;
                case 45: return AUTO_FILE_DELETE;
                case 46: return STORAGE_RUNOUT;
                case 47: return STORAGE_IO_ERROR;
                case 48: return LOW_SPEED_CARD;
                case 49: return MUXER_INDEX_LIMIT;
                case 50: return MUXER_FILE_SIZE_LIMIT;
                case 60: return CARD_REMOVED;
                case 61: return CARD_INSERTED;
                case 62: return CANNOT_ISSUE_PIV;
                case 63: return START_EVENT_RECORD;
                case 64: return EVENT_RECORD_COMPLETE;
                case 65: return FORCE_DISCONNECT;
                case 66: return MENU_ON;
                case 67: return MENU_OFF;
                case 68: return THUMB_MOTION_ON;
                case 69: return THUMB_MOTION_OFF;
                case 70: return FILE_COMPLETE;
                case 90: return ECALL_STATUS;
                case 91: return ECALL_CRASH_DETECTED;
                case 92: return EMERGENCY_SOS;
                case 93: return ALEXA_STATUS;
                case 94: return SETTING_CHANGED;
                default: return null;
            }
        }

        /**
         * Returns the shared map, whose lookups go through forNumber.
         */
        public static com.google.protobuf.Internal.EnumLiteMap<Notification>
        internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * Created once when the enum loads and delegates every lookup, so it returns null for the
         * same gaps as forNumber.
         */
        private static final com.google.protobuf.Internal.EnumLiteMap<
                Notification> internalValueMap =
                new com.google.protobuf.Internal.EnumLiteMap<Notification>() {
                    @Override
                    public Notification findValueByNumber(int number) {
                        return Notification.forNumber(number);
                    }
                };

        /**
         * Fixed at construction. Two constants never share a number, since each number appears
         * once in forNumber.
         */
        private final int value;

        /**
         * Runs only for the listed constants.
         */
        private Notification(int value) {
            this.value = value;
        }
    }


    /**
     * 0 is the only non-negative code and every other code is negative. There are gaps at -2, -6,
     * -10 to -12 and -15, so forNumber(-2) returns null.
     */
    public enum ResponseCode
            implements com.google.protobuf.Internal.EnumLite {
        SUCCESS(0),
        UNKNOWN_ERROR(-1),
        SESSION_START_FAIL(-3),
        INVALID_TOKEN(-4),
        REACH_MAX_CLNT(-5),
        JSON_PACKAGE_ERROR(-7),
        JSON_PACKAGE_TIMEOUT(-8),
        JSON_SYNTAX_ERROR(-9),
        /**
         * The constant's own name ends in _VALUE, so its number constant below becomes
         * INVALID_OPTION_VALUE_VALUE. That name refers to -13 and is not a separate code.
         */
        INVALID_OPTION_VALUE(-13),
        INVALID_OPERATION(-14),
        HDMI_INSERTED(-16),
        NO_MORE_SPACE(-17),
        CARD_PROTECTED(-18),
        NO_MORE_MEMORY(-19),
        PIV_NOT_ALLOWED(-20),
        SYSTEM_BUSY(-21),
        APP_NOT_READY(-22),
        OPERATION_UNSUPPORTED(-23),
        INVALID_TYPE(-24),
        INVALID_PARAM(-25),
        INVALID_PATH(-26),
        DIR_EXIST(-27),
        PERMISSION_DENIED(-28),
        AUTHENTICATION_FAILED(-29),
        RESPONSE_CARD_REMOVED(-30),
        ;
        public static final int SUCCESS_VALUE = 0;
        public static final int UNKNOWN_ERROR_VALUE = -1;
        public static final int SESSION_START_FAIL_VALUE = -3;
        public static final int INVALID_TOKEN_VALUE = -4;
        public static final int REACH_MAX_CLNT_VALUE = -5;
        public static final int JSON_PACKAGE_ERROR_VALUE = -7;
        public static final int JSON_PACKAGE_TIMEOUT_VALUE = -8;
        public static final int JSON_SYNTAX_ERROR_VALUE = -9;
        /**
         * The doubled suffix comes from the constant name INVALID_OPTION_VALUE plus the usual
         * _VALUE. It holds -13.
         */
        public static final int INVALID_OPTION_VALUE_VALUE = -13;
        public static final int INVALID_OPERATION_VALUE = -14;
        public static final int HDMI_INSERTED_VALUE = -16;
        public static final int NO_MORE_SPACE_VALUE = -17;
        public static final int CARD_PROTECTED_VALUE = -18;
        public static final int NO_MORE_MEMORY_VALUE = -19;
        public static final int PIV_NOT_ALLOWED_VALUE = -20;
        public static final int SYSTEM_BUSY_VALUE = -21;
        public static final int APP_NOT_READY_VALUE = -22;
        public static final int OPERATION_UNSUPPORTED_VALUE = -23;
        public static final int INVALID_TYPE_VALUE = -24;
        public static final int INVALID_PARAM_VALUE = -25;
        public static final int INVALID_PATH_VALUE = -26;
        public static final int DIR_EXIST_VALUE = -27;
        public static final int PERMISSION_DENIED_VALUE = -28;
        public static final int AUTHENTICATION_FAILED_VALUE = -29;
        public static final int RESPONSE_CARD_REMOVED_VALUE = -30;

        /**
         * Returns the stored code, for example 0 for SUCCESS or -21 for SYSTEM_BUSY.
         */
        @Override
        public final int getNumber() {
            return value;
        }

        /**
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static ResponseCode valueOf(int value) {
            // Delegates to forNumber and returns null for unlisted codes.
            return forNumber(value);
        }

        /**
         * Negative case labels map the codes directly. forNumber(-29) returns
         * AUTHENTICATION_FAILED, and -2 or 1 return null.
         */
        public static ResponseCode forNumber(int value) {
            switch (value) {
                case 0: return SUCCESS;
                case -1: return UNKNOWN_ERROR;
                case -3: return SESSION_START_FAIL;
                case -4: return INVALID_TOKEN;
                case -5: return REACH_MAX_CLNT;
                case -7: return JSON_PACKAGE_ERROR;
                case -8: return JSON_PACKAGE_TIMEOUT;
                case -9: return JSON_SYNTAX_ERROR;
                case -13: return INVALID_OPTION_VALUE;
                case -14: return INVALID_OPERATION;
                case -16: return HDMI_INSERTED;
                case -17: return NO_MORE_SPACE;
                case -18: return CARD_PROTECTED;
                case -19: return NO_MORE_MEMORY;
                case -20: return PIV_NOT_ALLOWED;
                case -21: return SYSTEM_BUSY;
                case -22: return APP_NOT_READY;
                case -23: return OPERATION_UNSUPPORTED;
                case -24: return INVALID_TYPE;
                case -25: return INVALID_PARAM;
                case -26: return INVALID_PATH;
                case -27: return DIR_EXIST;
                case -28: return PERMISSION_DENIED;
                case -29: return AUTHENTICATION_FAILED;
                case -30: return RESPONSE_CARD_REMOVED;
                default: return null;
            }
        }

        /**
         * Gives the runtime the shared lookup map.
         */
        public static com.google.protobuf.Internal.EnumLiteMap<ResponseCode>
        internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * Delegates to forNumber, so unknown codes resolve to null here too.
         */
        private static final com.google.protobuf.Internal.EnumLiteMap<
                ResponseCode> internalValueMap =
                new com.google.protobuf.Internal.EnumLiteMap<ResponseCode>() {
                    @Override
                    public ResponseCode findValueByNumber(int number) {
                        return ResponseCode.forNumber(number);
                    }
                };

        /**
         * Holds the signed code given to the constructor.
         */
        private final int value;

        /**
         * Called only for the listed constants.
         */
        private ResponseCode(int value) {
            this.value = value;
        }
    }


    /**
     * Unlike Key and Notification, 0 is a listed constant, INVALID_COMMAND, so forNumber(0) does
     * not return null. The numbers run from 0 to 1793 and then jump to a block starting at
     * 0x10000002.
     */
    public enum Cmd
            implements com.google.protobuf.Internal.EnumLite {
        INVALID_COMMAND(0),
        GET_SETTING(1),
        SET_SETTING(2),
        GET_ALL_SETTINGS(3),
        FORMAT(4),
        GET_SPACE(5),
        NOTIFICATION(7),
        BURN_FIRMWARE(8),
        GET_SETTING_OPTIONS(9),
        DEVICE_INFO(11),
        GET_BATTERY_LEVEL(13),
        START_SESSION(257),
        STOP_SESSION(258),
        RESET_VF(259),
        STOP_VF(260),
        SET_CLIENT_INFO(261),
        START_RECORDING(513),
        STOP_RECORDING(514),
        TAKE_PHOTO(769),
        GET_THUMB(1025),
        GET_MEDIAINFO(1026),
        SET_MEDIA_ATTRIBUTES(1027),
        GET_METADATA(1028),
        GET_MD5_SIZE(1029),
        DELETE_FILE(1281),
        LIST_FILES(1282),
        CD(1283),
        GET_FILE(1285),
        PUT_FILE(1286),
        CANCEL_FILE_TRANSFER(1287),
        WIFI_RESTART(1537),
        SET_WIFI_SETTING(1538),
        GET_WIFI_SETTING(1539),
        WIFI_STOP(1540),
        WIFI_START(1541),
        GET_WIFI_STATUS(1542),
        QUERY_SESSION_HOLDER(1793),
        /**
         * The hex literals here, in the _VALUE constants and in the forNumber cases must stay
         * identical. For example, 0x10000002 is 268435458, and a typo in one place would break
         * lookups in one direction only.
         */
        LIST_MEDIA_FILES(0x10000002),
        ECALL_CONFIRM_ACTIVATION(0x10000011),
        ECALL_UPDATE_STATE(0x10000012),
        ECALL_CANCEL(0x10000013),
        RENAME_FILE(0x10000014),
        ALEXA_SCREEN_SAVER_ON(0x10000015),
        ALEXA_SPEED_DISPLAY_ON(0x10000016),
        ALEXA_PIP_ENLARGE(0x10000017),
        ALEXA_PROTECT_RECORDING(0x10000018),
        SET_BLE_CLIENT_NAME(0x10000019),
        GET_BT_MAC(0x1000001a),
        GET_FW_VERSION(0x1000001b),
        GET_SD_INFO(0x1000001c),
        TRIGGER_ALEXA(0x1000001d),
        ;
        /**
         * Compile-time number constants for use in switch statements, matching the constructor
         * arguments.
         */
        public static final int INVALID_COMMAND_VALUE = 0;
        public static final int GET_SETTING_VALUE = 1;
        public static final int SET_SETTING_VALUE = 2;
        public static final int GET_ALL_SETTINGS_VALUE = 3;
        public static final int FORMAT_VALUE = 4;
        public static final int GET_SPACE_VALUE = 5;
        public static final int NOTIFICATION_VALUE = 7;
        public static final int BURN_FIRMWARE_VALUE = 8;
        public static final int GET_SETTING_OPTIONS_VALUE = 9;
        public static final int DEVICE_INFO_VALUE = 11;
        public static final int GET_BATTERY_LEVEL_VALUE = 13;
        public static final int START_SESSION_VALUE = 257;
        public static final int STOP_SESSION_VALUE = 258;
        public static final int RESET_VF_VALUE = 259;
        public static final int STOP_VF_VALUE = 260;
        public static final int SET_CLIENT_INFO_VALUE = 261;
        public static final int START_RECORDING_VALUE = 513;
        public static final int STOP_RECORDING_VALUE = 514;
        public static final int TAKE_PHOTO_VALUE = 769;
        public static final int GET_THUMB_VALUE = 1025;
        public static final int GET_MEDIAINFO_VALUE = 1026;
        public static final int SET_MEDIA_ATTRIBUTES_VALUE = 1027;
        public static final int GET_METADATA_VALUE = 1028;
        public static final int GET_MD5_SIZE_VALUE = 1029;
        public static final int DELETE_FILE_VALUE = 1281;
        public static final int LIST_FILES_VALUE = 1282;
        public static final int CD_VALUE = 1283;
        public static final int GET_FILE_VALUE = 1285;
        public static final int PUT_FILE_VALUE = 1286;
        public static final int CANCEL_FILE_TRANSFER_VALUE = 1287;
        public static final int WIFI_RESTART_VALUE = 1537;
        public static final int SET_WIFI_SETTING_VALUE = 1538;
        public static final int GET_WIFI_SETTING_VALUE = 1539;
        public static final int WIFI_STOP_VALUE = 1540;
        public static final int WIFI_START_VALUE = 1541;
        public static final int GET_WIFI_STATUS_VALUE = 1542;
        public static final int QUERY_SESSION_HOLDER_VALUE = 1793;
        public static final int LIST_MEDIA_FILES_VALUE = 0x10000002;
        public static final int ECALL_CONFIRM_ACTIVATION_VALUE = 0x10000011;
        public static final int ECALL_UPDATE_STATE_VALUE = 0x10000012;
        public static final int ECALL_CANCEL_VALUE = 0x10000013;
        public static final int RENAME_FILE_VALUE = 0x10000014;
        public static final int ALEXA_SCREEN_SAVER_ON_VALUE = 0x10000015;
        public static final int ALEXA_SPEED_DISPLAY_ON_VALUE = 0x10000016;
        public static final int ALEXA_PIP_ENLARGE_VALUE = 0x10000017;
        public static final int ALEXA_PROTECT_RECORDING_VALUE = 0x10000018;
        public static final int SET_BLE_CLIENT_NAME_VALUE = 0x10000019;
        public static final int GET_BT_MAC_VALUE = 0x1000001a;
        public static final int GET_FW_VERSION_VALUE = 0x1000001b;
        public static final int GET_SD_INFO_VALUE = 0x1000001c;
        public static final int TRIGGER_ALEXA_VALUE = 0x1000001d;

        /**
         * Returns the stored command number, for example 257 for START_SESSION.
         */
        @Override
        public final int getNumber() {
            return value;
        }

        /**
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static Cmd valueOf(int value) {
            // An alias kept for older callers. It returns null for the same unlisted numbers as
            // forNumber.
            return forNumber(value);
        }

        /**
         * A single switch covers both the small numbers and the hex block. forNumber(6) and
         * forNumber(0x10000001) return null because neither is listed.
         */
        public static Cmd forNumber(int value) {
            switch (value) {
                case 0: return INVALID_COMMAND;
                case 1: return GET_SETTING;
                case 2: return SET_SETTING;
                case 3: return GET_ALL_SETTINGS;
                case 4: return FORMAT;
                case 5: return GET_SPACE;
                case 7: return NOTIFICATION;
                case 8: return BURN_FIRMWARE;
                case 9: return GET_SETTING_OPTIONS;
                case 11: return DEVICE_INFO;
                case 13: return GET_BATTERY_LEVEL;
                case 257: return START_SESSION;
                case 258: return STOP_SESSION;
                case 259: return RESET_VF;
                case 260: return STOP_VF;
                case 261: return SET_CLIENT_INFO;
                case 513: return START_RECORDING;
                case 514: return STOP_RECORDING;
                case 769: return TAKE_PHOTO;
                case 1025: return GET_THUMB;
                case 1026: return GET_MEDIAINFO;
                case 1027: return SET_MEDIA_ATTRIBUTES;
                case 1028: return GET_METADATA;
                case 1029: return GET_MD5_SIZE;
                case 1281: return DELETE_FILE;
                case 1282: return LIST_FILES;
                case 1283: return CD;
                case 1285: return GET_FILE;
                case 1286: return PUT_FILE;
                case 1287: return CANCEL_FILE_TRANSFER;
                case 1537: return WIFI_RESTART;
                case 1538: return SET_WIFI_SETTING;
                case 1539: return GET_WIFI_SETTING;
                case 1540: return WIFI_STOP;
                case 1541: return WIFI_START;
                case 1542: return GET_WIFI_STATUS;
                case 1793: return QUERY_SESSION_HOLDER;
                case 0x10000002: return LIST_MEDIA_FILES;
                case 0x10000011: return ECALL_CONFIRM_ACTIVATION;
                case 0x10000012: return ECALL_UPDATE_STATE;
                case 0x10000013: return ECALL_CANCEL;
                case 0x10000014: return RENAME_FILE;
                case 0x10000015: return ALEXA_SCREEN_SAVER_ON;
                case 0x10000016: return ALEXA_SPEED_DISPLAY_ON;
                case 0x10000017: return ALEXA_PIP_ENLARGE;
                case 0x10000018: return ALEXA_PROTECT_RECORDING;
                case 0x10000019: return SET_BLE_CLIENT_NAME;
                case 0x1000001a: return GET_BT_MAC;
                case 0x1000001b: return GET_FW_VERSION;
                case 0x1000001c: return GET_SD_INFO;
                case 0x1000001d: return TRIGGER_ALEXA;
                default: return null;
            }
        }

        /**
         * Returns the shared map used by the runtime.
         */
        public static com.google.protobuf.Internal.EnumLiteMap<Cmd>
        internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * Created once when the enum loads. Each lookup calls forNumber, so it returns null for
         * the same unlisted numbers.
         */
        private static final com.google.protobuf.Internal.EnumLiteMap<
                Cmd> internalValueMap =
                new com.google.protobuf.Internal.EnumLiteMap<Cmd>() {
                    @Override
                    public Cmd findValueByNumber(int number) {
                        return Cmd.forNumber(number);
                    }
                };

        /**
         * The command number set at construction, including values above 0x10000000, all of which
         * fit in a Java int.
         */
        private final int value;

        /**
         * Runs only for the listed constants, so getNumber can return only the numbers in the
         * switch above.
         */
        private Cmd(int value) {
            this.value = value;
        }
    }


}
