package com.obdera.oruxmaps.mapas;

class ConstantesMapas {
	public final static int TL = 0; // top left
	public final static int BR = 1; // bottom rigth
	public final static int TR = 2; // top rigth
	public final static int BL = 3; // bottom left

}
