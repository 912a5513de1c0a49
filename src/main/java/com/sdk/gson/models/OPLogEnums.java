/*
 * Holds seven enums of short position codes, one per screen as the class comment says; each is a
 * bare constant list with no fields or methods, so only the names and their declaration order
 * carry meaning.
 */
package com.sdk.gson.models;

/**
 * The operation-log positions, one enum per screen.
 */
public class OPLogEnums {
    public enum OPPosition_G {
        gbc, gbn
    }

    public enum OPPosition_MP {
        mblg, mbr, mbsg, mbua
    }

    public enum OPPosition_FPW {
        pbcl, pbf, pbne, pbre, ptnp, ptrp
    }

    public enum OPPosition_RP {
        rbc, rbe, rbr, rbs, rbsg, rbsl, rbsu, rbua, rcua, rtc, rtp, rtpw
    }

    public enum OPPosition_RU {
        obe, obr, obs, obsg, obsl, obsp, obua, ocua, ota, otpw
    }

    public enum OPPosition_LP {
        sbc, sbfa, sbfw, sbl, sblg, sbs, sbsg, sbsr, sbsu, sld, slp, stc, stp
    }

    public enum OPPosition_LU {
        lbe, lbfa, lbfw, lbl, lblg, lbs, lbsg, lbsp, lbsr, lld, llu, lta, ltpw
    }
}
