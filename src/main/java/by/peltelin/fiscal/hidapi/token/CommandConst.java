package by.peltelin.fiscal.hidapi.token;

/**
 * Codes of the token commands that open, authorize and close a session, and the argument of the
 * fiscal identification code request (command 19).
 */
interface CommandConst {
    /** Opens a session; the reply is the new four-byte session id. */
    int CMD_OPEN_SESSION = 1;
    /** Closes the session named by the sid. */
    int CMD_CLOSE_SESSION = 2;
    /** Carries one handshake message of the secure context; neither way is it wrapped. */
    int CMD_LOGIN = 3;

    /** The sid sent before a session is opened, and the sid of a token with a fixed session. */
    byte[] NO_SID = {0, 0, 0, 0};

    /** Asks command 19 for the fiscal identification code. */
    int FIC = 1;
}
