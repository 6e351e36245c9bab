package unnamed;

/**
 * CommandParser - 蓝牙对战指令的编码与解析
 *
 * 指令采用逗号/点号分隔的字符串协议：
 *   发送格式:  cmdCode,payload,
 *   数组字段:  value0.value1.value2.
 */
public final class CommandParser {

    // ---- Instance state ----
    public int[] lastValues = new int[3];       // Numeric values, cleared by reset()
    private String message;                     // The most recently built outgoing command string
    public TextRenderer renderer;               // Back-reference to the TextRenderer (and indirectly GameScreen)
    public boolean isClient;                    // true when this device is the client side
    public boolean isServer;                    // true when this device is the server side
    public boolean myTurn;                      // true while this device's side is to move

    /**
     * Constructor.
     *
     * @param r The TextRenderer that owns this parser.
     *          isClient is defaulted to !isServer (inverse of isServer).
     */
    public CommandParser(TextRenderer r) {
        renderer = r;
        // isServer still holds its default false here, so isClient always starts true; setting
        // isServer later does not update isClient.
        isClient = !isServer;
    }

    // =====================================================================
    //  SEND — Encode and transmit a Bluetooth command
    // =====================================================================

    /**
     * send - Encodes a command code (plus optional payload fields) into a
     * comma-separated string and transmits it over the active BluetoothSession.
     *
     * Only transmits if the session state is 1.
     * On any error the stack trace is printed but no retry is attempted.
     *
     * Encoding per command code:
     *   - code 2 : code, playerSide, modeFlag, join(ruleFlags)
     *   - code 5 : code, the move just made
     *   - others : code only
     * A trailing "," is always appended as a terminator.
     *
     * @param cmd The command code to send.
     */
    public final void send(int cmd) {
        StringBuffer sb = new StringBuffer();

        // Always write the command code first
        sb.append(cmd);
        sb.append(",");

        // Append command-specific payload
        switch (cmd) {
            case 2:  // Send the local player's side, mode and rule flags
                System.out.println("isServer==" + isServer);
                sb.append(renderer.screen.playerSide);
                sb.append(",");
                sb.append(renderer.screen.handicapMode);
                sb.append(",");
                sb.append(join(renderer.screen.handicapCounts));
                break;
            case 5:  // Send the move just made on the board
                sb.append(renderer.lastMove);
                break;
            default:
                break;  // All other commands have no extra payload
        }

        // Trailing comma terminates the command
        sb.append(",");

        // The string is kept in message even when the session state prevents sending it.
        message = sb.toString();

        // Transmit only when the session state is 1
        if (GameScreen.btSession.state == 1) {
            // A failed write is printed and dropped; there is no retry, and the caller is not
            // told.
            try {
                GameScreen.btSession.sink.write(message.getBytes());
                return;
            } catch (Exception e) {
                System.out.println("send data error!");
                e.printStackTrace();
            }
        }
    }

    // =====================================================================
    //  RECEIVE / PARSE — Decode a dot-separated integer list
    // =====================================================================

    /**
     * parse - Decodes a dot-separated string into an integer array.
     *
     * The string format is: value0.value1.value2.
     * Every value is followed by '.'.
     *
     * Algorithm:
     *   1. Count the number of dots to determine the array length.
     *   2. Repeatedly extract the leading integer (up to the first '.'),
     *      using cut(1, ...) to drop it and its dot.
     *
     * @param data The string to decode (e.g., "2.1.5.0.").
     * @return An integer array of the parsed values.
     */
    public int[] parse(String data) {
        // One value per '.', so "2.1.5." gives [2, 1, 5]; text after the last dot is ignored
        // ("2.1.5" gives [2, 1]); an empty or non-numeric field makes Integer.parseInt throw
        // NumberFormatException.
        int dotCount = 0;

        // First pass: count the number of '.' delimiters in the string
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '.') {
                dotCount++;
            }
        }
        // If dotCount==0 the loop below runs zero times and an empty array is returned.

        // Second pass: extract each integer value
        int[] values = new int[dotCount];
        for (int i = 0; i < values.length; i++) {
            // Take the number before the first '.'
            values[i] = Integer.parseInt(data.substring(0,
                                data.indexOf(".")));
            // Remove the consumed number and its dot, moving to the next value
            data = cut(1, data);
        }
        return values;
    }

    /**
     * cut - Returns the part of a string after its first comma or dot.
     *
     * Example: cut(1, "2.1.5.") → "1.5."
     *
     * @param delimiter 0 → cut after the first ',' (comma), otherwise after the first '.' (dot).
     * @param s   The string to cut.
     * @return The string starting from the character AFTER the first target delimiter.
     */
    public static String cut(int delimiter, String s) {
        // If the delimiter is absent, indexOf gives -1, so the +1 yields 0 and the whole string
        // comes back unchanged.
        return s.substring(s.indexOf(delimiter == 0 ? ',' : '.') + 1);
    }

    // =====================================================================
    //  RESET
    // =====================================================================

    /**
     * reset - Resets the parser's cached state to its initial values.
     *
     * Clears lastValues to a new zeroed 3-int array and sets
     * TextRenderer.screen.btReady to false.
     */
    public final void reset() {
        // A new array replaces the old one; anyone still holding the previous array keeps its
        // values.
        lastValues = new int[3];
        renderer.screen.btReady = false;
    }

    // =====================================================================
    //  JOIN — Convert an int array into a dot-separated string
    // =====================================================================

    /**
     * join - Converts an integer array into a dot-terminated string.
     *
     * Example: [0, 2, 0, 5, -1] → "0.2.0.5.-1."
     *
     * @param arr The integer array to convert.
     * @return A string representation with each integer followed by '.'.
     */
    private static String join(int[] arr) {
        // An empty array gives ""; otherwise every value ends with '.', the same layout parse()
        // reads back.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]);
            sb.append('.');
        }
        return sb.toString();
    }
}
