/*
 * Fixed indices for the syllables read out in the sutra, numbered from 0 in alphabetical order of
 * their names. HannyaMain fills pronunciationIds in the order of the R.array.pronunciation
 * resource, so each constant selects the sound at the same position there, and the resource must
 * follow this numbering. A syllable that recurs, such as HAN, has one index, so its sound is
 * loaded once and played wherever the script arrays name it.
 */
package com.landano.pockethannya;

public class Pronunciation {
	/**
	 * Values run without gaps because they index an array sized by the resource's length; a value
	 * at or past that length would throw when played.
	 */
	public static final int A = 0;
	public static final int BI = 1;
	public static final int BO = 2;
	public static final int BU = 3;
	public static final int BUTSU = 4;
	public static final int CHI = 5;
	public static final int CHU = 6;
	public static final int DAI = 7;
	public static final int DO = 8;
	public static final int E = 9;
	public static final int FU = 10;
	public static final int GE = 11;
	public static final int GEN = 12;
	public static final int GO = 13;
	public static final int GYA = 14;
	public static final int GYO = 15;
	public static final int HA = 16;
	public static final int HAN = 17;
	public static final int HARA = 18;
	public static final int HO = 19;
	public static final int I = 20;
	public static final int JI = 21;
	public static final int JIN = 22;
	public static final int JITSU = 23;
	public static final int JO = 24;
	public static final int JU = 25;
	public static final int KA = 26;
	public static final int KAI = 27;
	public static final int KAN = 28;
	public static final int KE = 29;
	public static final int KEN = 30;
	public static final int KO = 31;
	public static final int KU = 32;
	public static final int KYO = 33;
	public static final int MA = 34;
	public static final int METSU = 35;
	public static final int MI = 36;
	public static final int MU = 37;
	public static final int MYAKU = 38;
	public static final int MYO = 39;
	public static final int NAI = 40;
	public static final int NE = 41;
	public static final int NI = 42;
	public static final int NO = 43;
	public static final int NOKU = 44;
	public static final int NYA = 45;
	public static final int NYO = 46;
	public static final int ON = 47;
	public static final int RA = 48;
	public static final int RI = 49;
	public static final int RO = 50;
	public static final int SA = 51;
	public static final int SAI = 52;
	public static final int SAN = 53;
	public static final int SETSU = 54;
	public static final int SHA = 55;
	public static final int SHI = 56;
	public static final int SHIKI = 57;
	public static final int SHIN = 58;
	public static final int SHO = 59;
	public static final int SHU = 60;
	public static final int SO = 61;
	public static final int SOKU = 62;
	public static final int SOWA = 63;
	public static final int TA = 64;
	public static final int TEI = 65;
	public static final int TEN = 66;
	public static final int TO = 67;
	public static final int TOKU = 68;
	public static final int U = 69;
	public static final int UN = 70;
	public static final int WATSU = 71;
	public static final int YAKU = 72;
	public static final int ZAI = 73;
	public static final int ZE = 74;
	public static final int ZETSU = 75;
	/**
	 * ZO is the highest index, so R.array.pronunciation needs at least 77 entries for every
	 * constant to resolve.
	 */
	public static final int ZO = 76;

}
