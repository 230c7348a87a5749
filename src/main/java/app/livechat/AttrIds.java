package app.livechat;

/** Attribute resource IDs. */
public final class AttrIds {
    /**
     * Each value is an int constant, so Java inlines it into any class that reads it. A change
     * here only reaches those classes after they are recompiled too.
     */
    public static final int attrA = 2130903527;
    /**
     * Names in this class carry no meaning beyond themselves. Values must match the attribute
     * table they index; a wrong value resolves to a different attribute, not an error.
     */
    public static final int attrAAlpha = 2130903624;
    public static final int attrABeta = 2130903693;
    /**
     * Names are grouped by letter, but values are not contiguous across a group: attrA is
     * 2130903527 and attrAAlpha is 2130903624, 97 apart. Never compute one ID from another by
     * arithmetic.
     */
    public static final int attrB = 2130903528;
    public static final int attrBAlpha = 2130903625;
    public static final int attrBBeta = 2130903694;
    public static final int attrC = 2130903529;
    public static final int attrCAlpha = 2130903626;
    public static final int attrCBeta = 2130903695;
    public static final int attrD = 2130903530;
    public static final int attrDAlpha = 2130903627;
    public static final int attrDBeta = 2130903697;
    public static final int attrE = 2130903531;
    public static final int attrEAlpha = 2130903628;
    public static final int attrEBeta = 2130903699;
    public static final int attrF = 2130903532;
    public static final int attrFAlpha = 2130903629;
    public static final int attrFBeta = 2130903700;
    /**
     * The plain-letter IDs jump here from 2130903532 to 2130903538. Code that loops over a numeric
     * range between two of these constants will hit IDs not declared in this class.
     */
    public static final int attrG = 2130903538;
    public static final int attrGAlpha = 2130903630;
    public static final int attrGBeta = 2130903702;
    public static final int attrH = 2130903539;
    public static final int attrHAlpha = 2130903631;
    public static final int attrHBeta = 2130903706;
    public static final int attrI = 2130903549;
    public static final int attrIAlpha = 2130903634;
    public static final int attrIBeta = 2130903708;
    public static final int attrJ = 2130903567;
    public static final int attrJAlpha = 2130903635;
    public static final int attrJBeta = 2130903716;
    public static final int attrK = 2130903568;
    public static final int attrKAlpha = 2130903636;
    public static final int attrKBeta = 2130903719;
    public static final int attrL = 2130903569;
    public static final int attrLAlpha = 2130903639;
    public static final int attrLBeta = 2130903720;
    public static final int attrM = 2130903570;
    public static final int attrMAlpha = 2130903640;
    public static final int attrMBeta = 2130903724;
    public static final int attrN = 2130903573;
    public static final int attrNAlpha = 2130903642;
    public static final int attrNBeta = 2130903726;
    public static final int attrO = 2130903574;
    public static final int attrOAlpha = 2130903643;
    public static final int attrOBeta = 2130903728;
    public static final int attrP = 2130903577;
    public static final int attrPAlpha = 2130903644;
    public static final int attrPBeta = 2130903730;
    public static final int attrQ = 2130903580;
    public static final int attrQAlpha = 2130903645;
    public static final int attrQBeta = 2130903732;
    public static final int attrR = 2130903581;
    public static final int attrRAlpha = 2130903646;
    public static final int attrRBeta = 2130903733;
    public static final int attrS = 2130903582;
    public static final int attrSAlpha = 2130903647;
    public static final int attrSBeta = 2130903735;
    public static final int attrT = 2130903584;
    public static final int attrTAlpha = 2130903648;
    public static final int attrTBeta = 2130903736;
    public static final int attrU = 2130903585;
    public static final int attrUAlpha = 2130903649;
    public static final int attrUBeta = 2130903737;
    public static final int attrV = 2130903590;
    public static final int attrVAlpha = 2130903651;
    public static final int attrVBeta = 2130903742;
    public static final int attrW = 2130903591;
    public static final int attrWAlpha = 2130903652;
    public static final int attrWBeta = 2130903744;
    public static final int attrX = 2130903592;
    public static final int attrXAlpha = 2130903653;
    public static final int attrXBeta = 2130903747;
    public static final int attrY = 2130903593;
    public static final int attrYAlpha = 2130903655;
    public static final int attrYBeta = 2130903749;
    public static final int attrZ = 2130903594;
    public static final int attrZAlpha = 2130903660;
    public static final int attrZBeta = 2130903750;
    /**
     * The lowercase group starts far lower, at 2130903189, and attrLowerB is 2130903193. Sorting
     * these constants by value does not give the order in which they are declared.
     */
    public static final int attrLowerA = 2130903189;
    public static final int attrLowerAAlpha = 2130903596;
    public static final int attrLowerABeta = 2130903661;
    /**
     * Only the lowercase groups from a to o have a Gamma member; p to z stop at Beta. Code that
     * expects four members per letter must handle the missing ones.
     */
    public static final int attrLowerAGamma = 2130903751;
    public static final int attrLowerB = 2130903193;
    public static final int attrLowerBAlpha = 2130903598;
    public static final int attrLowerBBeta = 2130903664;
    public static final int attrLowerBGamma = 2130903752;
    /**
     * attrLowerC jumps to 2130903483, nearly 300 above attrLowerB, so the lowercase base IDs do
     * not form one dense run.
     */
    public static final int attrLowerC = 2130903483;
    public static final int attrLowerCAlpha = 2130903599;
    public static final int attrLowerCBeta = 2130903665;
    public static final int attrLowerCGamma = 2130903760;
    public static final int attrLowerD = 2130903484;
    public static final int attrLowerDAlpha = 2130903601;
    public static final int attrLowerDBeta = 2130903667;
    public static final int attrLowerDGamma = 2130903761;
    public static final int attrLowerE = 2130903495;
    public static final int attrLowerEAlpha = 2130903602;
    public static final int attrLowerEBeta = 2130903669;
    public static final int attrLowerEGamma = 2130903762;
    public static final int attrLowerF = 2130903496;
    public static final int attrLowerFAlpha = 2130903603;
    public static final int attrLowerFBeta = 2130903670;
    public static final int attrLowerFGamma = 2130903767;
    public static final int attrLowerG = 2130903498;
    public static final int attrLowerGAlpha = 2130903604;
    public static final int attrLowerGBeta = 2130903671;
    public static final int attrLowerGGamma = 2130903768;
    public static final int attrLowerH = 2130903499;
    public static final int attrLowerHAlpha = 2130903605;
    public static final int attrLowerHBeta = 2130903672;
    public static final int attrLowerHGamma = 2130903769;
    public static final int attrLowerI = 2130903502;
    public static final int attrLowerIAlpha = 2130903606;
    public static final int attrLowerIBeta = 2130903674;
    public static final int attrLowerIGamma = 2130903771;
    public static final int attrLowerJ = 2130903507;
    public static final int attrLowerJAlpha = 2130903607;
    public static final int attrLowerJBeta = 2130903675;
    public static final int attrLowerJGamma = 2130903772;
    public static final int attrLowerK = 2130903510;
    public static final int attrLowerKAlpha = 2130903608;
    public static final int attrLowerKBeta = 2130903676;
    public static final int attrLowerKGamma = 2130903776;
    public static final int attrLowerL = 2130903511;
    public static final int attrLowerLAlpha = 2130903609;
    public static final int attrLowerLBeta = 2130903677;
    public static final int attrLowerLGamma = 2130903777;
    public static final int attrLowerM = 2130903513;
    public static final int attrLowerMAlpha = 2130903610;
    public static final int attrLowerMBeta = 2130903678;
    public static final int attrLowerMGamma = 2130903779;
    public static final int attrLowerN = 2130903514;
    public static final int attrLowerNAlpha = 2130903611;
    public static final int attrLowerNBeta = 2130903679;
    public static final int attrLowerNGamma = 2130903780;
    public static final int attrLowerO = 2130903515;
    public static final int attrLowerOAlpha = 2130903612;
    public static final int attrLowerOBeta = 2130903680;
    public static final int attrLowerOGamma = 2130903783;
    public static final int attrLowerP = 2130903516;
    public static final int attrLowerPAlpha = 2130903613;
    public static final int attrLowerPBeta = 2130903681;
    public static final int attrLowerQ = 2130903517;
    public static final int attrLowerQAlpha = 2130903614;
    public static final int attrLowerQBeta = 2130903682;
    public static final int attrLowerR = 2130903518;
    public static final int attrLowerRAlpha = 2130903615;
    public static final int attrLowerRBeta = 2130903683;
    public static final int attrLowerS = 2130903519;
    public static final int attrLowerSAlpha = 2130903616;
    public static final int attrLowerSBeta = 2130903684;
    public static final int attrLowerT = 2130903520;
    public static final int attrLowerTAlpha = 2130903617;
    public static final int attrLowerTBeta = 2130903685;
    public static final int attrLowerU = 2130903521;
    public static final int attrLowerUAlpha = 2130903618;
    public static final int attrLowerUBeta = 2130903686;
    public static final int attrLowerV = 2130903522;
    public static final int attrLowerVAlpha = 2130903619;
    public static final int attrLowerVBeta = 2130903687;
    public static final int attrLowerW = 2130903523;
    public static final int attrLowerWAlpha = 2130903620;
    public static final int attrLowerWBeta = 2130903689;
    public static final int attrLowerX = 2130903524;
    public static final int attrLowerXAlpha = 2130903621;
    public static final int attrLowerXBeta = 2130903690;
    public static final int attrLowerY = 2130903525;
    public static final int attrLowerYAlpha = 2130903622;
    public static final int attrLowerYBeta = 2130903691;
    public static final int attrLowerZ = 2130903526;
    public static final int attrLowerZAlpha = 2130903623;
    /**
     * attrLowerZBeta, 2130903692, and attrABeta, 2130903693, differ by one. Values from the two
     * naming groups interleave, so a value alone cannot tell which group it came from.
     */
    public static final int attrLowerZBeta = 2130903692;
}
