package vpncore;

public enum Protocol {
    V2RAY_PLUS
}
