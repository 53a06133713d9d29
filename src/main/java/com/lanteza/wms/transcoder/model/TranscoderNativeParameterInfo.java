/*
 * Builds static lookup tables that describe native encoder and decoder settings, and turns
 * caller-supplied name/value maps into typed setting values. Four string tables of four-column
 * rows are read once by the static initializer. Each row becomes a
 * TranscoderNativeParameterHolder, stored in an inner map keyed by the lowercased variable name,
 * and each inner map is filed in an outer map under one or more codec-prefix keys. The lookup
 * methods pick an inner map from an implementation number or from a prefix split off the name,
 * then search it by name. The resolve methods run every entry of a caller's map through a lookup
 * and then through the holder's toParamValue, collecting the results.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static and is filled once, during class initialization, so no instance is ever
 * needed. The four outer maps are public, non-final, unsynchronized HashMaps, and several outer
 * keys share one inner map. Anything that writes to them is therefore seen by every caller, and
 * concurrent writes have no protection in this class.
 */
public class TranscoderNativeParameterInfo
{
	public static final String PARAM_PREFIX_MAINCONCEPT = ""; //$NON-NLS-1$
	public static final String PARAM_PREFIX_DEFAULT = ""; //$NON-NLS-1$
	public static final String PARAM_PREFIX_CUDA = ""; //$NON-NLS-1$
	public static final String PARAM_PREFIX_QUICKSYNC = ""; //$NON-NLS-1$
	
	
//////////////////////////////////////
// AUDIO AAC ENCODE
//////////////////////////////////////		
	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS[][] = new String[][] {
			/* 000 */ {FileChunk.getChars(1584/242,""),FileChunk.getChars(2-29,""),FileChunk.getChars(10-3,""),Base64.regionMatches("",21*53)},  //$NON-NLS-4$
			/* 001 */ {Base64.regionMatches("",61*35),Base64.regionMatches("",56- -57),FileChunk.getChars(35*43,""),Base64.regionMatches("",47-18)},  //$NON-NLS-4$
			/* 002 */ {FileChunk.getChars(31*19,""),Base64.regionMatches("",70+59),FileChunk.getChars(22+60,""),FileChunk.getChars(661/184,"")},  //$NON-NLS-4$
			/* 003 */ {FileChunk.getChars(13+81,""),FileChunk.getChars(39*37,""),FileChunk.getChars(12+49,""),FileChunk.getChars(1120/230,"")},  //$NON-NLS-4$
			/* 004 */ {FileChunk.getChars(530/93,""),FileChunk.getChars(665/119,""),FileChunk.getChars(7*37,""),Base64.regionMatches("",698/209)},  //$NON-NLS-4$
			/* 005 */ {FileChunk.getChars(59*13,""),FileChunk.getChars(38+93,""),Base64.regionMatches("",792/164),Base64.regionMatches("",119-16)},  //$NON-NLS-4$
			/* 006 */ {FileChunk.getChars(45-41,""),FileChunk.getChars(41*47,""),FileChunk.getChars(-10-49,""),Base64.regionMatches("",33*37)}, //$NON-NLS-4$
	}; 
	
//////////////////////////////////////
// VIDEO AVCENCODE
//////////////////////////////////////		
	public static final String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = new String[][] {
			/* 000 */ {Base64.regionMatches("",49*23),FileChunk.getChars(1036/168,""),FileChunk.getChars(373/73,""),FileChunk.getChars(872/186,"")}, //$NON-NLS-4$
			/* 001 */ {Base64.regionMatches("",15+99),FileChunk.getChars(57-42,""),FileChunk.getChars(261/40,""),Base64.regionMatches("",-53- -40)}, //$NON-NLS-4$
			/* 002 */ {FileChunk.getChars(47*13,""),FileChunk.getChars(-9- -12,""),FileChunk.getChars(2+110,""),FileChunk.getChars(79-19,"")}, //$NON-NLS-4$
			/* 003 */ {Base64.regionMatches("",60+56),Base64.regionMatches("",786/143),FileChunk.getChars(-44-24,""),Base64.regionMatches("",59*11)}, //$NON-NLS-4$
			/* 004 */ {Base64.regionMatches("",447/142),Base64.regionMatches("",3-38),Base64.regionMatches("",965/233),FileChunk.getChars(491/161,"")}, //$NON-NLS-4$
			/* 005 */ {Base64.regionMatches("",29- -4),FileChunk.getChars(326/92,""),FileChunk.getChars(-16+80,""),FileChunk.getChars(17*55,"")}, //$NON-NLS-4$
			/* 006 */ {FileChunk.getChars(354/54,""),Base64.regionMatches("",57+44),FileChunk.getChars(9*11,""),FileChunk.getChars(51*13,"")}, //$NON-NLS-4$
			/* 007 */ {Base64.regionMatches("",934/163),FileChunk.getChars(111+114,""),Base64.regionMatches("",33-58),Base64.regionMatches("",71+32)}, //$NON-NLS-4$
			/* 008 */ {FileChunk.getChars(1209/217,""),FileChunk.getChars(590/140,""),Base64.regionMatches("",9-57),FileChunk.getChars(-39-38,"")}, //$NON-NLS-4$
			/* 009 */ {Base64.regionMatches("",856/169),FileChunk.getChars(9*39,""),FileChunk.getChars(-63- -44,""),Base64.regionMatches("",63+117)}, //$NON-NLS-4$
			/* 010 */ {Base64.regionMatches("",34+75),FileChunk.getChars(909/216,""),Base64.regionMatches("",15*53),Base64.regionMatches("",-22-39)}, //$NON-NLS-4$
			/* 011 */ {Base64.regionMatches("",-20- -59),Base64.regionMatches("",17*41),Base64.regionMatches("",121+114),FileChunk.getChars(39*39,"")}, //$NON-NLS-4$
			/* 012 */ {Base64.regionMatches("",3*29),Base64.regionMatches("",7- -26),FileChunk.getChars(-22- -4,""),FileChunk.getChars(-36-52,"")}, //$NON-NLS-4$
			/* 013 */ {FileChunk.getChars(763/163,""),Base64.regionMatches("",979/200),Base64.regionMatches("",-32-9),Base64.regionMatches("",17-52)}, //$NON-NLS-4$
			/* 014 */ {FileChunk.getChars(721/200,""),Base64.regionMatches("",48- -20),Base64.regionMatches("",17- -30),FileChunk.getChars(19*55,"")}, //$NON-NLS-4$
			/* 015 */ {FileChunk.getChars(77+16,""),FileChunk.getChars(385/68,""),FileChunk.getChars(61*45,""),FileChunk.getChars(1136/181,"")}, //$NON-NLS-4$
			/* 016 */ {FileChunk.getChars(64+71,""),FileChunk.getChars(3*27,""),FileChunk.getChars(26+11,""),Base64.regionMatches("",36-30)}, //$NON-NLS-4$
			/* 017 */ {Base64.regionMatches("",779/224),FileChunk.getChars(950/136,""),Base64.regionMatches("",35*3),FileChunk.getChars(71+14,"")}, //$NON-NLS-4$
			/* 018 */ {Base64.regionMatches("",51*61),FileChunk.getChars(34- -13,""),Base64.regionMatches("",39*3),Base64.regionMatches("",11*3)}, //$NON-NLS-4$
			/* 019 */ {FileChunk.getChars(727/117,""),Base64.regionMatches("",174/47),FileChunk.getChars(124-32,""),Base64.regionMatches("",11*47)}, //$NON-NLS-4$
			/* 020 */ {Base64.regionMatches("",619/170),FileChunk.getChars(7*19,""),FileChunk.getChars(25*19,""),FileChunk.getChars(15- -63,"")}, //$NON-NLS-4$
			/* 021 */ {Base64.regionMatches("",903/147),Base64.regionMatches("",304/55),Base64.regionMatches("",74+66),FileChunk.getChars(773/166,"")}, //$NON-NLS-4$
			/* 022 */ {Base64.regionMatches("",26+34),Base64.regionMatches("",783/127),Base64.regionMatches("",1329/247),FileChunk.getChars(28- -44,"")}, //$NON-NLS-4$
			/* 023 */ {Base64.regionMatches("",19+114),Base64.regionMatches("",47*59),FileChunk.getChars(-36- -37,""),FileChunk.getChars(53*45,"")}, //$NON-NLS-4$
			/* 024 */ {FileChunk.getChars(254/55,""),FileChunk.getChars(107-70,""),FileChunk.getChars(579/189,""),FileChunk.getChars(7*23,"")}, //$NON-NLS-4$
			/* 025 */ {Base64.regionMatches("",-36-42),Base64.regionMatches("",69-6),FileChunk.getChars(36+62,""),FileChunk.getChars(26-16,"")}, //$NON-NLS-4$
			/* 026 */ {Base64.regionMatches("",347/81),FileChunk.getChars(53*21,""),Base64.regionMatches("",999/177),Base64.regionMatches("",33-3)}, //$NON-NLS-4$
			/* 027 */ {FileChunk.getChars(378/87,""),FileChunk.getChars(3-46,""),Base64.regionMatches("",-44- -48),Base64.regionMatches("",341/107)}, //$NON-NLS-4$
			/* 028 */ {FileChunk.getChars(47*43,""),FileChunk.getChars(-10- -41,""),Base64.regionMatches("",-1-27),Base64.regionMatches("",921/158)}, //$NON-NLS-4$
			/* 029 */ {FileChunk.getChars(28-48,""),FileChunk.getChars(13*9,""),Base64.regionMatches("",29*37),FileChunk.getChars(14+100,"")}, //$NON-NLS-4$
			/* 030 */ {FileChunk.getChars(61*33,""),FileChunk.getChars(51-50,""),FileChunk.getChars(37*15,""),Base64.regionMatches("",64+52)}, //$NON-NLS-4$
			/* 031 */ {Base64.regionMatches("",18+48),FileChunk.getChars(21*49,""),FileChunk.getChars(19*31,""),FileChunk.getChars(55- -48,"")}, //$NON-NLS-4$
			/* 032 */ {FileChunk.getChars(94+68,""),FileChunk.getChars(346/64,""),Base64.regionMatches("",33- -3),FileChunk.getChars(58-61,"")}, //$NON-NLS-4$
			/* 033 */ {Base64.regionMatches("",49+46),FileChunk.getChars(80+38,""),FileChunk.getChars(979/143,""),FileChunk.getChars(31*13,"")}, //$NON-NLS-4$
			/* 034 */ {FileChunk.getChars(3*55,""),Base64.regionMatches("",158/45),FileChunk.getChars(29*23,""),FileChunk.getChars(101/33,"")}, //$NON-NLS-4$
			/* 035 */ {FileChunk.getChars(-12- -24,""),Base64.regionMatches("",17*39),FileChunk.getChars(1591/250,""),Base64.regionMatches("",226/34)}, //$NON-NLS-4$
			/* 036 */ {FileChunk.getChars(13*31,""),FileChunk.getChars(710/124,""),FileChunk.getChars(7*41,""),Base64.regionMatches("",63*31)}, //$NON-NLS-4$
			/* 037 */ {FileChunk.getChars(58- -10,""),FileChunk.getChars(61*53,""),FileChunk.getChars(23*23,""),Base64.regionMatches("",37-53)}, //$NON-NLS-4$
			/* 038 */ {Base64.regionMatches("",118+102),FileChunk.getChars(63*53,""),FileChunk.getChars(-8+27,""),Base64.regionMatches("",29*61)}, //$NON-NLS-4$
			/* 039 */ {FileChunk.getChars(-3- -35,""),Base64.regionMatches("",21*29),FileChunk.getChars(912/164,""),Base64.regionMatches("",40-39)}, //$NON-NLS-4$
			/* 040 */ {FileChunk.getChars(110+111,""),FileChunk.getChars(116+106,""),FileChunk.getChars(661/137,""),FileChunk.getChars(60- -38,"")}, //$NON-NLS-4$
			/* 041 */ {FileChunk.getChars(110+75,""),FileChunk.getChars(63*29,""),Base64.regionMatches("",554/123),Base64.regionMatches("",52-11)}, //$NON-NLS-4$
			/* 042 */ {FileChunk.getChars(33*15,""),Base64.regionMatches("",25*33),FileChunk.getChars(57*41,""),Base64.regionMatches("",103+115)}, //$NON-NLS-4$
			/* 043 */ {Base64.regionMatches("",-60-7),Base64.regionMatches("",68+122),Base64.regionMatches("",63-43),Base64.regionMatches("",119-116)}, //$NON-NLS-4$
			/* 044 */ {Base64.regionMatches("",-56- -59),Base64.regionMatches("",-9-32),FileChunk.getChars(9*11,""),Base64.regionMatches("",39*35)}, //$NON-NLS-4$
			/* 045 */ {FileChunk.getChars(116-5,""),Base64.regionMatches("",44- -39),FileChunk.getChars(91+108,""),FileChunk.getChars(-17-25,"")}, //$NON-NLS-4$
			/* 046 */ {FileChunk.getChars(318/71,""),FileChunk.getChars(23*49,""),Base64.regionMatches("",3+78),Base64.regionMatches("",12-6)}, //$NON-NLS-4$
			/* 047 */ {FileChunk.getChars(30- -5,""),FileChunk.getChars(573/91,""),FileChunk.getChars(113-96,""),FileChunk.getChars(-87+126,"")}, //$NON-NLS-4$
			/* 048 */ {Base64.regionMatches("",54-55),Base64.regionMatches("",811/224),FileChunk.getChars(1315/192,""),FileChunk.getChars(45*19,"")}, //$NON-NLS-4$
			/* 049 */ {FileChunk.getChars(11- -42,""),FileChunk.getChars(-42- -1,""),FileChunk.getChars(25-57,""),FileChunk.getChars(43+29,"")}, //$NON-NLS-4$
			/* 050 */ {FileChunk.getChars(27*57,""),FileChunk.getChars(16+107,""),FileChunk.getChars(841/129,""),Base64.regionMatches("",766/154)}, //$NON-NLS-4$
			/* 051 */ {FileChunk.getChars(11*31,""),Base64.regionMatches("",19*31),FileChunk.getChars(101-72,""),FileChunk.getChars(-26-12,"")}, //$NON-NLS-4$
			/* 052 */ {FileChunk.getChars(55- -63,""),Base64.regionMatches("",780/159),FileChunk.getChars(51*51,""),FileChunk.getChars(876/156,"")}, //$NON-NLS-4$
			/* 053 */ {Base64.regionMatches("",63*23),FileChunk.getChars(39-27,""),FileChunk.getChars(-9-2,""),FileChunk.getChars(898/182,"")}, //$NON-NLS-4$
			/* 054 */ {Base64.regionMatches("",968/178),Base64.regionMatches("",1315/196),FileChunk.getChars(73+58,""),FileChunk.getChars(-6-30,"")}, //$NON-NLS-4$
			/* 055 */ {Base64.regionMatches("",27+86),Base64.regionMatches("",-22- -30),FileChunk.getChars(-26- -3,""),Base64.regionMatches("",37*61)}, //$NON-NLS-4$
			/* 056 */ {Base64.regionMatches("",16- -17),Base64.regionMatches("",3*51),FileChunk.getChars(-50-15,""),FileChunk.getChars(791/219,"")}, //$NON-NLS-4$
			/* 057 */ {FileChunk.getChars(505/76,""),FileChunk.getChars(15*29,""),FileChunk.getChars(539/170,""),Base64.regionMatches("",51*27)}, //$NON-NLS-4$
			/* 058 */ {FileChunk.getChars(19-51,""),FileChunk.getChars(3*11,""),FileChunk.getChars(40+81,""),FileChunk.getChars(1020/147,"")}, //$NON-NLS-4$
			/* 059 */ {FileChunk.getChars(15+71,""),Base64.regionMatches("",53*61),Base64.regionMatches("",5*35),Base64.regionMatches("",39+78)}, //$NON-NLS-4$
			/* 060 */ {Base64.regionMatches("",-36- -29),Base64.regionMatches("",-29- -59),FileChunk.getChars(67-54,""),FileChunk.getChars(536/81,"")}, //$NON-NLS-4$
			/* 061 */ {FileChunk.getChars(122-102,""),Base64.regionMatches("",1341/237),FileChunk.getChars(9*17,""),Base64.regionMatches("",855/182)}, //$NON-NLS-4$
			/* 062 */ {FileChunk.getChars(38+50,""),Base64.regionMatches("",229/46),Base64.regionMatches("",-56- -25),FileChunk.getChars(281/76,"")}, //$NON-NLS-4$
			/* 063 */ {Base64.regionMatches("",615/97),FileChunk.getChars(-57- -55,""),FileChunk.getChars(5*37,""),Base64.regionMatches("",-26- -10)}, //$NON-NLS-4$
			/* 064 */ {FileChunk.getChars(10+43,""),Base64.regionMatches("",748/173),Base64.regionMatches("",63-18),FileChunk.getChars(126-16,"")}, //$NON-NLS-4$
			/* 065 */ {FileChunk.getChars(51*5,""),Base64.regionMatches("",659/159),Base64.regionMatches("",9+50),Base64.regionMatches("",15*43)}, //$NON-NLS-4$
			/* 066 */ {FileChunk.getChars(413/81,""),FileChunk.getChars(-23- -45,""),Base64.regionMatches("",482/70),Base64.regionMatches("",25*17)}, //$NON-NLS-4$
			/* 067 */ {Base64.regionMatches("",37+57),Base64.regionMatches("",27*3),Base64.regionMatches("",-23-27),FileChunk.getChars(89+56,"")}, //$NON-NLS-4$
			/* 068 */ {Base64.regionMatches("",5*47),Base64.regionMatches("",5*17),FileChunk.getChars(21*49,""),FileChunk.getChars(-43- -64,"")}, //$NON-NLS-4$
			/* 069 */ {FileChunk.getChars(806/143,""),FileChunk.getChars(23*31,""),FileChunk.getChars(348/86,""),Base64.regionMatches("",3*5)}, //$NON-NLS-4$
			/* 070 */ {Base64.regionMatches("",622/114),Base64.regionMatches("",45+26),Base64.regionMatches("",-30- -17),FileChunk.getChars(1453/215,"")}, //$NON-NLS-4$
			/* 071 */ {FileChunk.getChars(44-42,""),FileChunk.getChars(58- -45,""),FileChunk.getChars(52-27,""),FileChunk.getChars(57*33,"")}, //$NON-NLS-4$
			/* 072 */ {Base64.regionMatches("",59*27),FileChunk.getChars(591/179,""),Base64.regionMatches("",29+29),FileChunk.getChars(1403/248,"")}, //$NON-NLS-4$
			/* 073 */ {FileChunk.getChars(104+57,""),FileChunk.getChars(1160/199,""),Base64.regionMatches("",392/73),Base64.regionMatches("",1265/223)}, //$NON-NLS-4$
			/* 074 */ {Base64.regionMatches("",45*17),Base64.regionMatches("",209/66),FileChunk.getChars(43+75,""),Base64.regionMatches("",53*11)}, //$NON-NLS-4$
			/* 075 */ {Base64.regionMatches("",30+28),FileChunk.getChars(45-30,""),Base64.regionMatches("",96+31),FileChunk.getChars(5- -56,"")}, //$NON-NLS-4$
			/* 076 */ {Base64.regionMatches("",76-34),FileChunk.getChars(-26- -54,""),Base64.regionMatches("",-47- -27),FileChunk.getChars(10-37,"")}, //$NON-NLS-4$
			/* 077 */ {FileChunk.getChars(13+124,""),FileChunk.getChars(23*31,""),Base64.regionMatches("",-57-37),FileChunk.getChars(27*13,"")}, //$NON-NLS-4$
			/* 078 */ {Base64.regionMatches("",27*43),FileChunk.getChars(35-38,""),FileChunk.getChars(55*31,""),Base64.regionMatches("",285/61)}, //$NON-NLS-4$
			/* 079 */ {Base64.regionMatches("",29*17),FileChunk.getChars(963/218,""),FileChunk.getChars(1445/245,""),FileChunk.getChars(393/110,"")}, //$NON-NLS-4$
			/* 080 */ {FileChunk.getChars(15*11,""),Base64.regionMatches("",47+60),FileChunk.getChars(45*23,""),FileChunk.getChars(672/125,"")}, //$NON-NLS-4$
			/* 081 */ {FileChunk.getChars(-46- -11,""),FileChunk.getChars(34-43,""),FileChunk.getChars(51-2,""),Base64.regionMatches("",27*57)}, //$NON-NLS-4$
			/* 082 */ {Base64.regionMatches("",51*23),Base64.regionMatches("",30- -63),FileChunk.getChars(40+122,""),FileChunk.getChars(61*45,"")}, //$NON-NLS-4$
			/* 083 */ {Base64.regionMatches("",93-68),Base64.regionMatches("",25*17),Base64.regionMatches("",1253/252),Base64.regionMatches("",38- -27)}, //$NON-NLS-4$
			/* 084 */ {Base64.regionMatches("",43+52),FileChunk.getChars(51*11,""),Base64.regionMatches("",11*33),Base64.regionMatches("",-2- -42)}, //$NON-NLS-4$
			/* 085 */ {FileChunk.getChars(-45- -35,""),Base64.regionMatches("",61+42),Base64.regionMatches("",11+99),FileChunk.getChars(121+86,"")}, //$NON-NLS-4$
			/* 086 */ {Base64.regionMatches("",43+1),Base64.regionMatches("",707/161),Base64.regionMatches("",47*29),FileChunk.getChars(43+92,"")}, //$NON-NLS-4$
			/* 087 */ {FileChunk.getChars(923/177,""),Base64.regionMatches("",663/210),FileChunk.getChars(320/89,""),FileChunk.getChars(-6-47,"")}, //$NON-NLS-4$
			/* 088 */ {FileChunk.getChars(36-31,""),FileChunk.getChars(45*9,""),Base64.regionMatches("",659/127),Base64.regionMatches("",57*53)}, //$NON-NLS-4$
			/* 089 */ {Base64.regionMatches("",17+73),Base64.regionMatches("",54+104),FileChunk.getChars(770/119,""),FileChunk.getChars(37+93,"")}, //$NON-NLS-4$
			/* 090 */ {Base64.regionMatches("",15*37),FileChunk.getChars(768/182,""),Base64.regionMatches("",15*59),FileChunk.getChars(10- -15,"")}, //$NON-NLS-4$
			/* 091 */ {Base64.regionMatches("",980/188),Base64.regionMatches("",1758/254),Base64.regionMatches("",207/60),FileChunk.getChars(99-14,"")}, //$NON-NLS-4$
			/* 092 */ {FileChunk.getChars(-45- -21,""),Base64.regionMatches("",385/126),FileChunk.getChars(267/40,""),FileChunk.getChars(27-35,"")}, //$NON-NLS-4$
			/* 093 */ {Base64.regionMatches("",38-41),FileChunk.getChars(-40- -60,""),FileChunk.getChars(23*27,""),Base64.regionMatches("",329/100)}, //$NON-NLS-4$
			/* 094 */ {Base64.regionMatches("",108+25),Base64.regionMatches("",760/224),FileChunk.getChars(507/144,""),FileChunk.getChars(107+19,"")}, //$NON-NLS-4$
			/* 095 */ {Base64.regionMatches("",622/120),Base64.regionMatches("",33*61),Base64.regionMatches("",593/138),FileChunk.getChars(-19- -60,"")}, //$NON-NLS-4$
			/* 096 */ {FileChunk.getChars(-35-58,""),Base64.regionMatches("",45*13),Base64.regionMatches("",90-86),Base64.regionMatches("",668/97)}, //$NON-NLS-4$
			/* 097 */ {FileChunk.getChars(341/76,""),FileChunk.getChars(36-28,""),FileChunk.getChars(21*39,""),FileChunk.getChars(238/39,"")}, //$NON-NLS-4$
			/* 098 */ {FileChunk.getChars(455/118,""),FileChunk.getChars(556/185,""),Base64.regionMatches("",44-20),Base64.regionMatches("",25*27)}, //$NON-NLS-4$
			/* 099 */ {FileChunk.getChars(3*59,""),FileChunk.getChars(29*49,""),FileChunk.getChars(53*15,""),Base64.regionMatches("",2+11)}, //$NON-NLS-4$
			/* 100 */ {FileChunk.getChars(23*59,""),Base64.regionMatches("",89+71),FileChunk.getChars(107-9,""),Base64.regionMatches("",-59-49)}, //$NON-NLS-4$
			/* 101 */ {Base64.regionMatches("",31+15),Base64.regionMatches("",1698/245),FileChunk.getChars(1127/234,""),FileChunk.getChars(1+89,"")}, //$NON-NLS-4$
			/* 102 */ {FileChunk.getChars(9*17,""),Base64.regionMatches("",27+84),FileChunk.getChars(92+17,""),Base64.regionMatches("",27*13)}, //$NON-NLS-4$
			/* 103 */ {Base64.regionMatches("",3*45),Base64.regionMatches("",1028/211),FileChunk.getChars(624/131,""),Base64.regionMatches("",6- -12)}, //$NON-NLS-4$
			/* 104 */ {Base64.regionMatches("",127-124),FileChunk.getChars(111+106,""),FileChunk.getChars(17*61,""),FileChunk.getChars(8- -45,"")}, //$NON-NLS-4$
			/* 105 */ {FileChunk.getChars(57-33,""),Base64.regionMatches("",117+109),FileChunk.getChars(-49+124,""),FileChunk.getChars(19*45,"")}, //$NON-NLS-4$
			/* 106 */ {Base64.regionMatches("",952/158),Base64.regionMatches("",88+57),Base64.regionMatches("",730/182),FileChunk.getChars(20- -31,"")}, //$NON-NLS-4$
			/* 107 */ {FileChunk.getChars(-20- -19,""),FileChunk.getChars(49*19,""),Base64.regionMatches("",718/167),FileChunk.getChars(-11-48,"")}, //$NON-NLS-4$
			/* 108 */ {FileChunk.getChars(-30- -16,""),FileChunk.getChars(5*53,""),FileChunk.getChars(40+1,""),FileChunk.getChars(674/213,"")}, //$NON-NLS-4$
			/* 109 */ {FileChunk.getChars(7*55,""),Base64.regionMatches("",468/102),FileChunk.getChars(5*35,""),FileChunk.getChars(10- -7,"")}, //$NON-NLS-4$
			/* 110 */ {Base64.regionMatches("",3*13),Base64.regionMatches("",63*39),Base64.regionMatches("",-57-13),FileChunk.getChars(682/109,"")}, //$NON-NLS-4$
			/* 111 */ {Base64.regionMatches("",77-9),Base64.regionMatches("",41*33),FileChunk.getChars(678/160,""),FileChunk.getChars(57*3,"")}, //$NON-NLS-4$
			/* 112 */ {FileChunk.getChars(12-34,""),Base64.regionMatches("",858/187),Base64.regionMatches("",-8- -36),Base64.regionMatches("",583/152)}, //$NON-NLS-4$
			/* 113 */ {FileChunk.getChars(63+55,""),FileChunk.getChars(12-18,""),Base64.regionMatches("",15*21),FileChunk.getChars(198/61,"")}, //$NON-NLS-4$
			/* 114 */ {FileChunk.getChars(5- -59,""),FileChunk.getChars(1062/217,""),FileChunk.getChars(263/75,""),Base64.regionMatches("",60-56)}, //$NON-NLS-4$
			/* 115 */ {Base64.regionMatches("",47- -60),FileChunk.getChars(-44- -45,""),Base64.regionMatches("",-45-22),Base64.regionMatches("",31*9)}, //$NON-NLS-4$
			/* 116 */ {FileChunk.getChars(17- -8,""),Base64.regionMatches("",248/49),Base64.regionMatches("",33*49),Base64.regionMatches("",-51- -49)}, //$NON-NLS-4$
			/* 117 */ {FileChunk.getChars(13+1,""),FileChunk.getChars(-10- -11,""),FileChunk.getChars(100+95,""),FileChunk.getChars(42-12,"")}, //$NON-NLS-4$
			/* 118 */ {FileChunk.getChars(568/101,""),FileChunk.getChars(-31-12,""),Base64.regionMatches("",24- -43),Base64.regionMatches("",71+64)}, //$NON-NLS-4$
			/* 119 */ {Base64.regionMatches("",-54-28),Base64.regionMatches("",198/34),Base64.regionMatches("",53-58),FileChunk.getChars(979/219,"")}, //$NON-NLS-4$
			/* 120 */ {Base64.regionMatches("",49*53),FileChunk.getChars(32-56,""),Base64.regionMatches("",23*53),FileChunk.getChars(56+35,"")}, //$NON-NLS-4$
			/* 121 */ {FileChunk.getChars(41*39,""),FileChunk.getChars(45*9,""),FileChunk.getChars(-36-50,""),Base64.regionMatches("",35-21)}, //$NON-NLS-4$
			/* 122 */ {FileChunk.getChars(679/116,""),Base64.regionMatches("",75+77),FileChunk.getChars(22+126,""),FileChunk.getChars(33*27,"")}, //$NON-NLS-4$
			/* 123 */ {Base64.regionMatches("",27*15),Base64.regionMatches("",174/45),FileChunk.getChars(-63- -12,""),Base64.regionMatches("",17*53)}, //$NON-NLS-4$
			/* 124 */ {FileChunk.getChars(1414/245,""),FileChunk.getChars(-8- -26,""),Base64.regionMatches("",7*3),Base64.regionMatches("",24-46)}, //$NON-NLS-4$
			/* 125 */ {Base64.regionMatches("",51*39),Base64.regionMatches("",-52- -48),FileChunk.getChars(290/64,""),Base64.regionMatches("",961/181)}, //$NON-NLS-4$
			/* 126 */ {Base64.regionMatches("",-10-10),FileChunk.getChars(1547/237,""),FileChunk.getChars(112+10,""),Base64.regionMatches("",15*41)}, //$NON-NLS-4$
			/* 127 */ {FileChunk.getChars(-98+119,""),Base64.regionMatches("",63*21),FileChunk.getChars(55+75,""),Base64.regionMatches("",1198/239)}, //$NON-NLS-4$
			/* 128 */ {FileChunk.getChars(84+105,""),Base64.regionMatches("",785/199),FileChunk.getChars(9+112,""),FileChunk.getChars(569/128,"")}, //$NON-NLS-4$
			/* 129 */ {Base64.regionMatches("",127-66),Base64.regionMatches("",-42-12),Base64.regionMatches("",1518/246),Base64.regionMatches("",-61-40)}, //$NON-NLS-4$
			/* 130 */ {FileChunk.getChars(53- -41,""),Base64.regionMatches("",64-12),FileChunk.getChars(9*45,""),Base64.regionMatches("",-32- -40)}, //$NON-NLS-4$
			/* 131 */ {FileChunk.getChars(714/188,""),Base64.regionMatches("",18- -7),FileChunk.getChars(37*57,""),Base64.regionMatches("",79+84)}, //$NON-NLS-4$
			/* 132 */ {Base64.regionMatches("",47*15),Base64.regionMatches("",-29- -64),FileChunk.getChars(99-46,""),FileChunk.getChars(17+77,"")}, //$NON-NLS-4$
			/* 133 */ {FileChunk.getChars(430/82,""),Base64.regionMatches("",41+53),Base64.regionMatches("",-44- -63),FileChunk.getChars(-22-47,"")}, //$NON-NLS-4$
			/* 134 */ {Base64.regionMatches("",19*43),Base64.regionMatches("",114-87),FileChunk.getChars(53- -56,""),FileChunk.getChars(88+62,"")}, //$NON-NLS-4$
			/* 135 */ {FileChunk.getChars(467/72,""),Base64.regionMatches("",292/82),FileChunk.getChars(23*57,""),FileChunk.getChars(51*51,"")}, //$NON-NLS-4$
			/* 136 */ {Base64.regionMatches("",74+52),FileChunk.getChars(9*57,""),FileChunk.getChars(20+91,""),Base64.regionMatches("",99-5)}, //$NON-NLS-4$
			/* 137 */ {Base64.regionMatches("",583/158),Base64.regionMatches("",1091/177),FileChunk.getChars(122-14,""),FileChunk.getChars(-27-34,"")}, //$NON-NLS-4$
			/* 138 */ {Base64.regionMatches("",37-16),Base64.regionMatches("",23*63),Base64.regionMatches("",290/85),FileChunk.getChars(5*25,"")}, //$NON-NLS-4$
			/* 139 */ {FileChunk.getChars(25*63,""),Base64.regionMatches("",-62-54),Base64.regionMatches("",720/107),Base64.regionMatches("",79+69)}, //$NON-NLS-4$
			/* 140 */ {FileChunk.getChars(997/193,""),FileChunk.getChars(47*59,""),Base64.regionMatches("",39*5),FileChunk.getChars(63-7,"")}, //$NON-NLS-4$
	}; 
	
	
//////////////////////////////////////
// VIDEO AVCENCODE QUICKSYNC
//////////////////////////////////////		
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		/* 000 */ {Base64.regionMatches("",35*27),Base64.regionMatches("",70-57),FileChunk.getChars(27*39,""),FileChunk.getChars(1074/202,"")},  //$NON-NLS-4$
		/* 001 */ {FileChunk.getChars(57*19,""),Base64.regionMatches("",29*29),FileChunk.getChars(824/241,""),Base64.regionMatches("",27-20)},  //$NON-NLS-4$
		/* 002 */ {Base64.regionMatches("",693/108),Base64.regionMatches("",57*51),Base64.regionMatches("",37*51),Base64.regionMatches("",56-16)},  //$NON-NLS-4$
		/* 003 */ {Base64.regionMatches("",941/155),FileChunk.getChars(31*7,""),Base64.regionMatches("",19-58),Base64.regionMatches("",-55- -5)},  //$NON-NLS-4$
		/* 004 */ {Base64.regionMatches("",1026/223),FileChunk.getChars(-47-46,""),FileChunk.getChars(30-54,""),FileChunk.getChars(25-36,"")},  //$NON-NLS-4$
		/* 005 */ {FileChunk.getChars(632/135,""),Base64.regionMatches("",909/132),FileChunk.getChars(26-58,""),Base64.regionMatches("",481/138)},  //$NON-NLS-4$
		/* 006 */ {Base64.regionMatches("",-33-62),FileChunk.getChars(23*43,""),Base64.regionMatches("",937/211),Base64.regionMatches("",31*61)},  //$NON-NLS-4$
		/* 007 */ {FileChunk.getChars(-14-20,""),Base64.regionMatches("",-16- -59),FileChunk.getChars(-33- -1,""),FileChunk.getChars(-64- -42,"")},  //$NON-NLS-4$
		/* 008 */ {Base64.regionMatches("",-65-29),FileChunk.getChars(61*37,""),FileChunk.getChars(43*7,""),Base64.regionMatches("",1+95)},  //$NON-NLS-4$
		/* 009 */ {Base64.regionMatches("",-31-9),FileChunk.getChars(21-5,""),FileChunk.getChars(8-33,""),FileChunk.getChars(25*49,"")},  //$NON-NLS-4$
		/* 010 */ {FileChunk.getChars(31*49,""),FileChunk.getChars(625/98,""),Base64.regionMatches("",47*29),FileChunk.getChars(-41-23,"")},  //$NON-NLS-4$
		/* 011 */ {FileChunk.getChars(219/69,"RTL"),Base64.regionMatches("",1439/220),FileChunk.getChars(9*13,""),FileChunk.getChars(880/203,"")},  //$NON-NLS-4$
		/* 012 */ {FileChunk.getChars(-47- -36,""),Base64.regionMatches("",39*61),FileChunk.getChars(49*17,""),FileChunk.getChars(37*9,"")},  //$NON-NLS-4$
		/* 013 */ {Base64.regionMatches("",21*59),Base64.regionMatches("",63-25),FileChunk.getChars(3-6,""),FileChunk.getChars(645/147,"")},  //$NON-NLS-4$
		/* 014 */ {Base64.regionMatches("",1073/226),Base64.regionMatches("",825/208),FileChunk.getChars(19*15,""),Base64.regionMatches("",-27-5)},  //$NON-NLS-4$
		/* 015 */ {Base64.regionMatches("",1206/212),FileChunk.getChars(1032/200,""),FileChunk.getChars(699/198,""),Base64.regionMatches("",52-53)},  //$NON-NLS-4$
		/* 016 */ {FileChunk.getChars(54+13,""),FileChunk.getChars(-15- -21,""),Base64.regionMatches("",-27-53),FileChunk.getChars(23*21,"")},  //$NON-NLS-4$
		/* 017 */ {Base64.regionMatches("",1211/221),Base64.regionMatches("",33*43),Base64.regionMatches("",17- -51),Base64.regionMatches("",453/135)},  //$NON-NLS-4$
		/* 018 */ {Base64.regionMatches("",61*43),Base64.regionMatches("",43*15),Base64.regionMatches("",60-39),FileChunk.getChars(61*19,"")},  //$NON-NLS-4$
		/* 019 */ {FileChunk.getChars(33*7,""),FileChunk.getChars(91-31,""),Base64.regionMatches("",25*63),FileChunk.getChars(39*23,"")},  //$NON-NLS-4$
	}; 
	
	
	
//////////////////////////////////////
// VIDEO AVCENCODE CUDA NVENC
//////////////////////////////////////		
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = new String[][] {
			/* 000 */ {FileChunk.getChars(27*35,""),Base64.regionMatches("",-30-55),Base64.regionMatches("",24-7),Base64.regionMatches("",117-16)},  //$NON-NLS-4$
			/* 001 */ {FileChunk.getChars(-28- -17,""),Base64.regionMatches("",873/134),FileChunk.getChars(-55-31,""),FileChunk.getChars(37*7,"")},  //$NON-NLS-4$
			/* 002 */ {Base64.regionMatches("",399/119),Base64.regionMatches("",63*53),Base64.regionMatches("",30-15),Base64.regionMatches("",51*57)},  //$NON-NLS-4$
			/* 003 */ {FileChunk.getChars(731/156,""),Base64.regionMatches("",9*15),FileChunk.getChars(55+86,""),FileChunk.getChars(13*51,"")},  //$NON-NLS-4$
			/* 004 */ {FileChunk.getChars(13*61,""),FileChunk.getChars(115+11,""),Base64.regionMatches("",25*51),FileChunk.getChars(6+43,"")},  //$NON-NLS-4$
			/* 005 */ {Base64.regionMatches("",93+11),FileChunk.getChars(-5-1,""),Base64.regionMatches("",55+69),Base64.regionMatches("",-12- -39)},  //$NON-NLS-4$
			/* 006 */ {Base64.regionMatches("",35-10),Base64.regionMatches("",-13-13),Base64.regionMatches("",-63-53),FileChunk.getChars(32+37,"")},  //$NON-NLS-4$
			/* 007 */ {FileChunk.getChars(1186/222,""),Base64.regionMatches("",82+80),Base64.regionMatches("",35*41),Base64.regionMatches("",434/86)},  //$NON-NLS-4$
			/* 008 */ {Base64.regionMatches("",2- -19),FileChunk.getChars(1276/224,""),FileChunk.getChars(27*59,""),FileChunk.getChars(25-18,"")},  //$NON-NLS-4$
			/* 009 */ {Base64.regionMatches("",53*39),Base64.regionMatches("",103-10),Base64.regionMatches("",41*29),FileChunk.getChars(55*45,"")},  //$NON-NLS-4$
			/* 010 */ {FileChunk.getChars(106-6,""),Base64.regionMatches("",185/61),Base64.regionMatches("",26+68),Base64.regionMatches("",45*53)},  //$NON-NLS-4$
			/* 011 */ {FileChunk.getChars(-37-17,""),Base64.regionMatches("",27*5),FileChunk.getChars(1151/184,""),FileChunk.getChars(1499/234,"")},  //$NON-NLS-4$
			/* 012 */ {FileChunk.getChars(40+83,""),FileChunk.getChars(-31-43,""),Base64.regionMatches("",-17-17),Base64.regionMatches("",57- -62)},  //$NON-NLS-4$
			/* 013 */ {Base64.regionMatches("",413/99),FileChunk.getChars(43+21,""),Base64.regionMatches("",10+55),FileChunk.getChars(40+110,"")},  //$NON-NLS-4$
			/* 014 */ {Base64.regionMatches("",61-44),Base64.regionMatches("",37*61),FileChunk.getChars(56-37,""),FileChunk.getChars(6+124,"")},  //$NON-NLS-4$
			/* 015 */ {FileChunk.getChars(58-25,""),FileChunk.getChars(14- -16,""),Base64.regionMatches("",16+91),Base64.regionMatches("",73+25)},  //$NON-NLS-4$
			/* 016 */ {Base64.regionMatches("",6- -25),FileChunk.getChars(62+67,""),Base64.regionMatches("",3*5),Base64.regionMatches("",-36-10)},  //$NON-NLS-4$
			/* 017 */ {Base64.regionMatches("",1393/235),Base64.regionMatches("",-49-55),FileChunk.getChars(38+14,""),FileChunk.getChars(89-85,"")},  //$NON-NLS-4$
			/* 018 */ {Base64.regionMatches("",413/75),Base64.regionMatches("",27+71),FileChunk.getChars(21-32,""),Base64.regionMatches("",349/67)},  //$NON-NLS-4$
			/* 019 */ {Base64.regionMatches("",6+101),Base64.regionMatches("",1075/234),FileChunk.getChars(85+66,""),Base64.regionMatches("",-40-53)},  //$NON-NLS-4$
			/* 020 */ {FileChunk.getChars(316/98,""),Base64.regionMatches("",1592/254),Base64.regionMatches("",1000/217),Base64.regionMatches("",70-25)},  //$NON-NLS-4$
			/* 021 */ {FileChunk.getChars(52- -16,""),FileChunk.getChars(35-44,""),FileChunk.getChars(604/87,""),FileChunk.getChars(-59-3,"")},  //$NON-NLS-4$
			/* 022 */ {Base64.regionMatches("",27*17),Base64.regionMatches("",127+98),Base64.regionMatches("",120-67),FileChunk.getChars(122+30,"")},  //$NON-NLS-4$
			/* 023 */ {FileChunk.getChars(364/91,""),Base64.regionMatches("",157/50),Base64.regionMatches("",46+37),FileChunk.getChars(34- -45,"")},  //$NON-NLS-4$
			/* 024 */ {Base64.regionMatches("",23*35),Base64.regionMatches("",51*41),FileChunk.getChars(-48- -15,""),Base64.regionMatches("",-43- -28)},  //$NON-NLS-4$
			/* 025 */ {Base64.regionMatches("",70-58),FileChunk.getChars(-46-9,""),Base64.regionMatches("",642/118),FileChunk.getChars(7*29,"")},  //$NON-NLS-4$
			/* 026 */ {FileChunk.getChars(55+49,""),Base64.regionMatches("",444/138),FileChunk.getChars(-26- -27,""),Base64.regionMatches("",95+1)},  //$NON-NLS-4$
			/* 027 */ {FileChunk.getChars(55- -2,""),Base64.regionMatches("",731/184),Base64.regionMatches("",5*63),Base64.regionMatches("",49-26)},  //$NON-NLS-4$
			/* 028 */ {Base64.regionMatches("",21*61),FileChunk.getChars(29*45,""),Base64.regionMatches("",13+29),FileChunk.getChars(49-25,"")},  //$NON-NLS-4$
			/* 029 */ {Base64.regionMatches("",56+33),FileChunk.getChars(23*41,""),FileChunk.getChars(54+60,""),Base64.regionMatches("",1226/176)},  //$NON-NLS-4$
			/* 030 */ {FileChunk.getChars(463/129,""),FileChunk.getChars(1464/242,""),FileChunk.getChars(40+62,""),FileChunk.getChars(84-25,"")},  //$NON-NLS-4$
			/* 031 */ {Base64.regionMatches("",769/203),Base64.regionMatches("",21*43),Base64.regionMatches("",-5- -30),FileChunk.getChars(15*23,"")},  //$NON-NLS-4$
			/* 032 */ {FileChunk.getChars(88-76,""),FileChunk.getChars(-53-44,""),FileChunk.getChars(-46-43,""),Base64.regionMatches("",109+25)},  //$NON-NLS-4$
			/* 033 */ {Base64.regionMatches("",34+25),FileChunk.getChars(56+6,""),FileChunk.getChars(21*33,""),FileChunk.getChars(21*37,"")},  //$NON-NLS-4$
			/* 034 */ {Base64.regionMatches("",370/64),FileChunk.getChars(-62- -27,""),Base64.regionMatches("",47+29),Base64.regionMatches("",28+48)},  //$NON-NLS-4$
			/* 035 */ {Base64.regionMatches("",-27- -31),Base64.regionMatches("",39*11),FileChunk.getChars(53*61,""),FileChunk.getChars(3*47,"")},  //$NON-NLS-4$
			/* 036 */ {FileChunk.getChars(-65-49,""),Base64.regionMatches("",15+34),FileChunk.getChars(10- -23,""),Base64.regionMatches("",-60-38)},  //$NON-NLS-4$
			/* 037 */ {FileChunk.getChars(-43- -7,""),FileChunk.getChars(59*51,""),FileChunk.getChars(-40- -46,""),FileChunk.getChars(915/244,"")},  //$NON-NLS-4$
			/* 038 */ {Base64.regionMatches("",1292/243),FileChunk.getChars(51-22,""),FileChunk.getChars(358/91,""),FileChunk.getChars(50- -54,"")},  //$NON-NLS-4$
			/* 039 */ {Base64.regionMatches("",21*15),FileChunk.getChars(376/106,""),FileChunk.getChars(1148/183,""),Base64.regionMatches("",24+111)},  //$NON-NLS-4$
			/* 040 */ {FileChunk.getChars(53+61,""),FileChunk.getChars(181/36,""),FileChunk.getChars(41+125,""),FileChunk.getChars(13*41,"")},  //$NON-NLS-4$
	}; 
	
	
//////////////////////////////////////
// VIDEO DECODE
//////////////////////////////////////		
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Filled by the static initializer with one inner map, registered under two keys. Both keys
	 * point to the same map instance, so an entry added or removed through one key also shows
	 * through the other.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Filled by the static initializer with the inner map built from the AAC audio table. It is
	 * registered under two keys that share that one instance.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * The static initializer puts no entries here. Its contents can only come from code that
	 * writes to this public field, and getAudioDecodeParameterListByImplementation reads it with a
	 * fixed key.
	 */
	public static Map<String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	
	/**
	 * Java runs static initializers in textual order, so this block sees the four parameter tables
	 * and the four outer maps already assigned. If it were moved above those declarations, it
	 * would read nulls and fail. Any exception thrown here, such as a bad number in a table row,
	 * surfaces as ExceptionInInitializerError, and the class then cannot be used at all.
	 */
	static
	{
		// Both locals are reused for each map and holder built below. Every put therefore takes a
		// fresh object, created just before it, so no two entries share a holder.
		Map<String,TranscoderNativeParameterHolder> parameters = null;
		TranscoderNativeParameterHolder param = null;
		
		// This inner map receives one hand-built holder and then becomes the shared target of the
		// two decode-side keys.
		parameters = new HashMap<String,TranscoderNativeParameterHolder>();

		// This holder is filled field by field rather than from a table row. Its settingIndex of 0
		// sits below every table-derived index, which start at 10000.
		param = new TranscoderNativeParameterHolder();
		param.variableName = FileChunk.getChars(1398/243,"");
		param.groupName = Base64.regionMatches("",50+42);
		param.description = FileChunk.getChars(63+4,""); //$NON-NLS-3$
		param.nativeType = FileChunk.getChars(27-39,"");
		// The data type code is set directly to 1, the same code the table loop gives the first of
		// its four recognised type names. The array length of 0 marks it as a scalar.
		param.dataType = 1;
		param.dataArrLength = 0;
		param.settingIndex = 0;
		// The map key here is a separate string and is not derived from variableName. The table
		// loop, by contrast, always keys on the lowercased variableName.
		parameters.put(Base64.regionMatches("",37*45), param);

		// The same map object is stored under a second key on the next line, so lookups through
		// either key reach this one holder.
		paramaterMapVideoDecode.put(FileChunk.getChars(12+61,""), parameters);
		paramaterMapVideoDecode.put(Base64.regionMatches("",838/172), parameters);
		
//////////////////////////////////////
// VIDEO ENCODE
//////////////////////////////////////		
		parameters = new HashMap<String,TranscoderNativeParameterHolder>();
		// CUDA and QuickSync get maps of their own, while the MainConcept video map (reassigned
		// just above) is shared by two keys. This lets two implementation numbers reach the same
		// settings.
		Map<String,TranscoderNativeParameterHolder> parametersCuda = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String,TranscoderNativeParameterHolder> parametersQuickSync = new HashMap<String,TranscoderNativeParameterHolder>();

		// These two puts happen before the INIT loop fills the maps. That works because the outer
		// map stores references to the inner maps, which are then filled in place.
		paramaterMapVideoEncode.put(Base64.regionMatches("",35*31), parameters);
		paramaterMapVideoEncode.put(Base64.regionMatches("",62- -33), parameters);
		// This key must equal one of the prefixes returned by videoEncodeImplementationToPrefix,
		// or that implementation's lookups find no map and fall through to null.
		paramaterMapVideoEncode.put(FileChunk.getChars(10+65,""), parametersCuda);
		paramaterMapVideoEncode.put(FileChunk.getChars(73+36,""), parametersQuickSync);

//////////////////////////////////////
// AUDIO ENCODE
//////////////////////////////////////		
		Map<String,TranscoderNativeParameterHolder> parametersAudio = new HashMap<String,TranscoderNativeParameterHolder>();
		
		// Both audio keys share parametersAudio, which the INIT loop later fills from the AAC
		// table.
		paramaterMapAudioEncode.put(Base64.regionMatches("",805/222), parametersAudio);
		paramaterMapAudioEncode.put(Base64.regionMatches("",47*35), parametersAudio);

//////////////////////////////////////
// INIT
//////////////////////////////////////		
		int idx=0,i=0;
		// These locals carry the per-table choice made in the switch into the inner row loop. They
		// are reset at the top of each pass, so no value leaks from one table to the next.
		String[][] paramList = null;
		Map<String,TranscoderNativeParameterHolder> paramaterMap = null;
		String groupName = null;
		int nativeTypeIndex = 0;
		// Four passes, one per parameter table. The pass number alone selects the source table,
		// the target inner map, the group name and the base of settingIndex.
		for(idx=0; idx<4; idx++)
		{
			paramList = null;
			paramaterMap = null;
			groupName = null;
			nativeTypeIndex = 0;
			
			// There is no default case. The loop bound keeps idx within 0 to 3, each of which has
			// a case, so paramList is always assigned before the row loop reads its length.
			switch(idx)
			{
				// MainConcept video rows, 141 of them, go into the map shared by two video-encode
				// keys, with settingIndex running from 10000 to 10140.
				case 0:
					paramList = TranscoderNativeParameterInfo.MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					paramaterMap = parameters;
					groupName = Base64.regionMatches("",49*9);
					// Each table's base is a multiple of 10000, so settingIndex values from
					// different tables cannot collide while a table stays under 10000 rows.
					nativeTypeIndex = 10000;
					break;
				// QuickSync rows, 20 of them, go into parametersQuickSync with settingIndex
				// running from 20000 to 20019.
				case 1:
					paramList = TranscoderNativeParameterInfo.QUICKSYNC_VIDEOENCODING_PARAMETERS;
					paramaterMap = parametersQuickSync;
					groupName = Base64.regionMatches("",39*45);
					nativeTypeIndex = 20000;
					break;
				// CUDA rows, 41 of them, go into parametersCuda with settingIndex running from
				// 30000 to 30040.
				case 2:
					paramList = TranscoderNativeParameterInfo.CUDA_VIDEOENCODING_PARAMETERS;
					paramaterMap = parametersCuda;
					groupName = FileChunk.getChars(-47-12,"");
					nativeTypeIndex = 30000;
					break;
				// AAC audio rows, 7 of them, go into parametersAudio with settingIndex running
				// from 40000 to 40006.
				case 3:
					paramList = TranscoderNativeParameterInfo.MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					paramaterMap = parametersAudio;
					groupName = FileChunk.getChars(559/87,"");
					nativeTypeIndex = 40000;
					break;
			}
		
			// Every row must have at least four columns, or the column reads below throw
			// ArrayIndexOutOfBoundsException inside the static initializer.
			for(i=0; i<paramList.length; i++)
			{
				param = new TranscoderNativeParameterHolder();
				// Column order in every table is fixed: 0 is the variable name, 1 is the data type
				// with an optional length, 2 is the native type and 3 is the description.
				// Reordering a table's columns silently shifts every field.
				param.variableName = paramList[i][0];
				param.groupName = groupName;
				param.description = paramList[i][3];
				param.nativeType = paramList[i][2];
				// settingIndex is the table base plus the row position. For example, CUDA row 5
				// gives 30000 + 5 = 30005. Inserting a row in the middle of a table renumbers
				// every later row of that table.
				param.settingIndex = nativeTypeIndex+i;

				// the data type entry may carry an array length suffix
				int tmpType = 0;
				// The data type column may hold a type name followed by a separator and a number.
				// The code treats the separator as exactly one character wide.
				String tmpDataType = paramList[i][1];
				int hasLen = tmpDataType.indexOf("");
				if (hasLen >= 0)
				{
					// The text after the one-character separator is parsed as the array length. If
					// it is not a plain integer, parseInt throws NumberFormatException and class
					// initialization fails.
					tmpType = Integer.parseInt(tmpDataType.substring(hasLen+1));
					// Only the part before the separator is kept as the type name, so the
					// comparisons below never see the length suffix.
					tmpDataType = tmpDataType.substring(0, hasLen);
				}
				
				// The type name is matched case-insensitively against four names, which map to
				// codes 1 to 4. A name that matches none of them leaves the code at 0.
				int tmpNativeTypeIndex = 0;
				if (tmpDataType.equalsIgnoreCase(FileChunk.getChars(68-39,"")))
					tmpNativeTypeIndex = 1;
				else if (tmpDataType.equalsIgnoreCase(Base64.regionMatches("",47*31)))
					tmpNativeTypeIndex = 2;
				else if (tmpDataType.equalsIgnoreCase(Base64.regionMatches("",6+21)))
					tmpNativeTypeIndex = 3;
				else if (tmpDataType.equalsIgnoreCase(FileChunk.getChars(106+1,"")))
					tmpNativeTypeIndex = 4;
				// A dataType of 0 means the type name was not recognised. The resolve methods
				// below drop any value whose dataType is 0.
				param.dataType = tmpNativeTypeIndex;
				// Holds the parsed array length, or 0 when the data type column had no separator.
				param.dataArrLength = tmpType;
				
				// The key is the lowercased variable name. A later row whose name lowercases to
				// the same key replaces the earlier holder in that map without any warning.
				paramaterMap.put(param.variableName.toLowerCase(), param);
			}
		}
	}

	/**
	 * Resolves a name that may carry its own codec prefix. When no prefix is present, a fixed
	 * default prefix is used. Returns null when either the prefix or the name is unknown. A null
	 * name throws NullPointerException at the separator search.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder parameter = null;
		String codecPrefix = Base64.regionMatches("",-63-17);
		// The first occurrence of the separator splits the name into prefix and bare name. Only
		// one split is made, so any later separator stays inside the bare name.
		int hasPrefix = name.indexOf("");
		if (hasPrefix >= 0)
		{
			// The prefix is lowercased before it is used as an outer key.
			codecPrefix = name.substring(0, hasPrefix).toLowerCase();
			// The bare name is not lowercased here, unlike in the two-argument lookups. Because
			// the inner maps are keyed in lowercase, only a name already in lowercase can match.
			name = name.substring(hasPrefix + 1);
		}
		// An unknown prefix gives a null inner map, and the method then returns null instead of
		// throwing.
		Map<String,TranscoderNativeParameterHolder> parameterMap = paramaterMapVideoEncode.get(codecPrefix);
		if (parameterMap != null)
			parameter = parameterMap.get(name);
		return parameter;
	}
	
	/**
	 * Works the same way as the one-argument video lookup, but against the audio-encode map with
	 * its own default prefix. The bare name is likewise not lowercased, so it must already be
	 * lowercase to match.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder parameter = null;
		String codecPrefix = Base64.regionMatches("",756/200);
		int hasPrefix = name.indexOf("");
		if (hasPrefix >= 0)
		{
			codecPrefix = name.substring(0, hasPrefix).toLowerCase();
			name = name.substring(hasPrefix + 1);
		}
		Map<String,TranscoderNativeParameterHolder> parameterMap = paramaterMapAudioEncode.get(codecPrefix);
		if (parameterMap != null)
			parameter = parameterMap.get(name);
		return parameter;
	}
	
	/**
	 * Looks in up to two inner maps. The first is chosen by the implementation number. The second
	 * is named by a prefix on the parameter name, if it has one. The implementation's map is
	 * searched first and wins when both maps hold the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name,int implementation)
	{
		TranscoderNativeParameterHolder parameter = null;
		
		// Implementations that videoEncodeImplementationToPrefix does not map, for example 3 or
		// any negative number, come back as null and are sent to a fixed fallback prefix.
		String codecPrefix = videoEncodeImplementationToPrefix(implementation);
			
		if (codecPrefix==null)
			codecPrefix = FileChunk.getChars(85-9,"");
				
		// The prefix is lowercased so it matches the outer keys however the helper or the fallback
		// happens to cases it.
		Map<String,TranscoderNativeParameterHolder> parameterMap = paramaterMapVideoEncode.get(codecPrefix.toLowerCase());
		Map<String,TranscoderNativeParameterHolder> parameterMap2 = null;
		// If a prefix is split off, it selects the second map, and the name is cut down to the
		// text after the separator. That bare name is what both maps are then searched with.
		int hasPrefix = name.indexOf("");
		if (hasPrefix >= 0)
		{
			parameterMap2 = paramaterMapVideoEncode.get(name.substring(0, hasPrefix).toLowerCase());
			name = name.substring(hasPrefix + 1);
		}
		// Both searches lowercase the name, matching the lowercase keys written by the static
		// initializer. Mixed-case input therefore still finds its holder.
		if (parameter == null && parameterMap != null)
			parameter = parameterMap.get(name.toLowerCase());
		// The name-prefix map is consulted only when the implementation's map is missing or lacks
		// the name. If the prefix names the same map, this repeats the first search and finds
		// nothing new.
		if (parameter == null && parameterMap2 != null)
			parameter = parameterMap2.get(name.toLowerCase());

		return parameter;
	}
	
	/**
	 * Works the same way as the two-argument video lookup, but against the audio-encode maps. The
	 * implementation's map is searched first, then the map named by the name's prefix.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name,int implementation)
	{
		TranscoderNativeParameterHolder parameter = null;
		
		// audioEncodeImplementationToPrefix ignores its argument, so every implementation number
		// selects the same first map here.
		String codecPrefix = audioEncodeImplementationToPrefix(implementation);
			
		if (codecPrefix==null)
			codecPrefix = FileChunk.getChars(90-74,"");
				
		Map<String,TranscoderNativeParameterHolder> parameterMap = paramaterMapAudioEncode.get(codecPrefix.toLowerCase());
		Map<String,TranscoderNativeParameterHolder> parameterMap2 = null;
		int hasPrefix = name.indexOf("");
		if (hasPrefix >= 0)
		{
			parameterMap2 = paramaterMapAudioEncode.get(name.substring(0, hasPrefix).toLowerCase());
			name = name.substring(hasPrefix + 1);
		}
		if (parameter == null && parameterMap != null)
			parameter = parameterMap.get(name.toLowerCase());
		if (parameter == null && parameterMap2 != null)
			parameter = parameterMap2.get(name.toLowerCase());

		return parameter;
	}
	
	/**
	 * The implementation argument plays no part. The first map always comes from one fixed decode
	 * prefix, and the second comes from a prefix on the name, if present.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name,int implementation)
	{
		TranscoderNativeParameterHolder parameter = null;
		
		String codecPrefix = FileChunk.getChars(57*37,"");
			
		// The fixed prefix is used as given, without lowercasing, so it must match the decode key
		// exactly.
		Map<String,TranscoderNativeParameterHolder> parameterMap = paramaterMapVideoDecode.get(codecPrefix);
		Map<String,TranscoderNativeParameterHolder> parameterMap2 = null;
		int hasPrefix = name.indexOf("");
		if (hasPrefix >= 0)
		{
			// A prefix split off the name is lowercased before it selects the second decode map,
			// and the bare name goes on to both searches.
			parameterMap2 = paramaterMapVideoDecode.get(name.substring(0, hasPrefix).toLowerCase());
			name = name.substring(hasPrefix + 1);
		}
		if (parameter == null && parameterMap != null)
			parameter = parameterMap.get(name.toLowerCase());
		if (parameter == null && parameterMap2 != null)
			parameter = parameterMap2.get(name.toLowerCase());

		return parameter;
	}
	
	
	
	/**
	 * Maps an implementation number to a video-encode prefix. Numbers 1 and 4 share one prefix,
	 * and 2 and 5 share another. Any other number except 0 returns null, which callers must
	 * handle.
	 */
	public static String videoEncodeImplementationToPrefix(int implementation)
	{
		String codecPrefix = null;
		
		switch(implementation)
		{
			// Implementation 0 gets a prefix of its own.
			case 0:
				codecPrefix = FileChunk.getChars(1376/209,"");
				break;
			// Implementation 4 gives exactly the same prefix as 1, so both reach the same inner
			// map and the same settings.
			case 1:
			case 4:
				codecPrefix = FileChunk.getChars(36-44,"");
				break;
			// Implementation 5 gives exactly the same prefix as 2.
			case 2:
			case 5:
				codecPrefix = FileChunk.getChars(-5-11,"");
				break;
		}
		
		return codecPrefix;
	}
	
	/**
	 * Returns one prefix whatever implementation is passed, so every audio-encode caller is
	 * steered to a single inner map.
	 */
	public static String audioEncodeImplementationToPrefix(int implementation)
	{
		return FileChunk.getChars(48- -53,"");
	}
	
	/**
	 * Returns a new list holding the values of the implementation's inner map. The list is empty,
	 * never null, when the prefix or its map is missing. The values come from a HashMap, so their
	 * order is unspecified and does not follow settingIndex. The holders in the list are the
	 * shared ones stored in the map.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int implementation,boolean removeRestricted)
	{
		List<TranscoderNativeParameterHolder> orderedParams = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String,TranscoderNativeParameterHolder> parameterMap = null;
		
		// The prefix is used as an outer key without lowercasing, so it must match the stored key
		// exactly.
		String codecPrefix = videoEncodeImplementationToPrefix(implementation);
		if (codecPrefix!=null)
			parameterMap = paramaterMapVideoEncode.get(codecPrefix);
			
		// A null map, whether from an unmapped implementation or an absent prefix key, just leaves
		// the list empty.
		if (parameterMap != null)
			orderedParams.addAll(parameterMap.values());
		
		return orderedParams;
	}
	
	/**
	 * Works like the video-encode list method. Because the audio prefix helper ignores its
	 * argument, every implementation number yields the same set of holders.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int implementation,boolean removeRestricted)
	{
		List<TranscoderNativeParameterHolder> orderedParams = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String,TranscoderNativeParameterHolder> parameterMap = null;
		
		String codecPrefix = audioEncodeImplementationToPrefix(implementation);
		if (codecPrefix!=null)
			parameterMap = paramaterMapAudioEncode.get(codecPrefix);
			
		if (parameterMap != null)
			orderedParams.addAll(parameterMap.values());
		
		return orderedParams;
	}
	
	/**
	 * Reads one fixed decode key whatever implementation is passed. The result is a new list of
	 * the shared holders, empty if that key has no map.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implementation,boolean removeRestricted)
	{
		List<TranscoderNativeParameterHolder> orderedParams = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String,TranscoderNativeParameterHolder> parameterMap = paramaterMapVideoDecode.get(FileChunk.getChars(1211/235,""));
			
		if (parameterMap != null)
			orderedParams.addAll(parameterMap.values());
		
		return orderedParams;
	}

	/**
	 * Reads one fixed key from paramaterMapAudioDecode. Since the static initializer adds nothing
	 * to that map, the list is empty unless other code has put a map under that key.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implementation,boolean removeRestricted)
	{
		List<TranscoderNativeParameterHolder> orderedParams = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String,TranscoderNativeParameterHolder> parameterMap = paramaterMapAudioDecode.get(Base64.regionMatches("",6+92));
			
		if (parameterMap != null)
			orderedParams.addAll(parameterMap.values());
		
		return orderedParams;
	}
	
	
	/**
	 * Converts a name-to-value map into typed values for decoding. Each key is looked up, and its
	 * text value is passed to the holder's toParamValue. Returns null, not an empty list, when no
	 * entry produces a usable value, including when the map is empty, so callers must check for
	 * null. The output order follows the iteration order of the map's keySet.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> values,int implementation)
	{
		List<TranscoderNativeParameterValue> valueList = null;
		
		TranscoderNativeParameterHolder paramHolder = null;
		TranscoderNativeParameterValue paramValue = null;
		if (values.size() >= 0)
		{
			for(String key : values.keySet())
			{
				// The value is fetched by key, so a null value stored in the map is passed on
				// unchanged to toParamValue.
				String value = values.get(key);
				
				// Decode lookups ignore the implementation number (see
				// lookupVideoDecodeParameter), so only the key and any prefix it carries decide
				// the match.
				paramHolder = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(key,implementation);
				if (paramHolder == null)
				{
					// An unknown key is logged at warn level and skipped. It does not stop the
					// remaining keys from being resolved.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.regionMatches("",49*11)+key+FileChunk.getChars(-34-29,"") + key); //$NON-NLS-4$ //$NON-NLS-3$
					continue;
				}
				
				// The conversion from text to a typed value happens in the holder, which knows its
				// data type and array length.
				paramValue = paramHolder.toParamValue(value);
				// A null result or a dataType of 0 is dropped silently, without the warning given
				// for unknown keys. This covers, for example, a holder whose type name was not
				// recognised when the tables were built.
				if (paramValue != null && paramValue.dataType != 0)
				{
					// The list is created only on the first kept value. This is why an input with
					// no usable entries returns null.
					if (valueList == null)
						valueList = new ArrayList<TranscoderNativeParameterValue>();
					valueList.add(paramValue);
				}
			}
		}
		
		return valueList;		
	}
	
	/**
	 * Works like the decode resolver, but each key goes through the two-argument video-encode
	 * lookup. That lookup searches the implementation's map first and then any map named by a
	 * prefix on the key. Unknown keys are warned about and skipped, unusable values are dropped,
	 * and the method returns null when nothing survives.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> values,int implementation)
	{
		List<TranscoderNativeParameterValue> valueList = null;
		
		TranscoderNativeParameterHolder paramHolder = null;
		TranscoderNativeParameterValue paramValue = null;
		if (values.size() >= 0)
		{
			for(String key : values.keySet())
			{
				String value = values.get(key);
				
				// Keys are matched case-insensitively here, because that lookup lowercases the
				// bare name before searching.
				paramHolder = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(key,implementation);
				if (paramHolder == null)
				{
					// The warning is built from the key and two fixed message parts, and
					// resolution goes on with the next key.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.getChars(13*61,"")+key+Base64.regionMatches("",13*45) + key); //$NON-NLS-4$ //$NON-NLS-3$
					continue;
				}
				
				paramValue = paramHolder.toParamValue(value);
				// As in the decode resolver, only non-null values with a non-zero dataType are
				// kept.
				if (paramValue != null && paramValue.dataType != 0)
				{
					if (valueList == null)
						valueList = new ArrayList<TranscoderNativeParameterValue>();
					valueList.add(paramValue);
				}
			}
		}
		
		// Returns null rather than an empty list when no key produced a usable value.
		return valueList;		
	}
	
	/**
	 * Works like the video-encode resolver, but against the audio-encode maps. Since the audio
	 * prefix helper ignores its argument, the implementation number never changes which holders
	 * are found.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> values,int implementation)
	{
		List<TranscoderNativeParameterValue> valueList = null;
		
		TranscoderNativeParameterHolder paramHolder = null;
		TranscoderNativeParameterValue paramValue = null;
		if (values.size() >= 0)
		{
			for(String key : values.keySet())
			{
				String value = values.get(key);
				
				// The key may carry its own prefix. Its map is searched only after the single
				// audio map chosen for every implementation fails to find the name.
				paramHolder = TranscoderNativeParameterInfo.lookupAudioEncodeParameter(key,implementation);
				if (paramHolder == null)
				{
					// Unknown audio keys are logged at warn level and skipped, just as in the two
					// video resolvers.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.getChars(57-8,"")+key+Base64.regionMatches("",240/68) + key); //$NON-NLS-4$ //$NON-NLS-3$
					continue;
				}
				
				paramValue = paramHolder.toParamValue(value);
				// Values whose conversion yields null or dataType 0 are left out of the result.
				if (paramValue != null && paramValue.dataType != 0)
				{
					if (valueList == null)
						valueList = new ArrayList<TranscoderNativeParameterValue>();
					valueList.add(paramValue);
				}
			}
		}
		
		// The caller receives null when every key was unknown or unusable, and a list in keySet
		// order otherwise.
		return valueList;		
	}
	
	
}
