/*
 * Supplies a fixed 60-step palette for IColorFactory that runs from pure blue through cyan, green,
 * yellow and orange to pure red. Each getter returns an opaque packed colour int from Color.rgb.
 * The values follow the interface's declaration order, so a caller that walks the getters from
 * first to last gets a gradual ramp.
 */
package com.syritia.colorfactory;

import android.graphics.Color;

public class DefaultColorFactory implements IColorFactory {

	/**
	 * Green rises by 12 per getter while blue stays at 255; the twelfth step in this run is 11 ×
	 * 12 = 132.
	 */
	@Override
	public int getColor11() {
		return Color.rgb(0,0,255);
	}
	@Override
	public int getColor12() {
		return Color.rgb(0,12,255);
	}
	@Override
	public int getColor13() {
		return Color.rgb(0,24,255);
	}
	@Override
	public int getColor14() {
		return Color.rgb(0,36,255);
	}

	@Override
	public int getColor15() {
		return Color.rgb(0,48,255);
	}
	@Override
	public int getColor16() {
		return Color.rgb(0,60,255);
	}
	@Override
	public int getColor17() {
		return Color.rgb(0,72,255);
	}
	@Override
	public int getColor18() {
		return Color.rgb(0,84,255);
	}

	@Override
	public int getColor19() {
		return Color.rgb(0,96,255);
	}
	@Override
	public int getColor1A() {
		return Color.rgb(0,108,255);
	}
	@Override
	public int getColor1B() {
		return Color.rgb(0,120,255);
	}
	@Override
	public int getColor1C() {
		return Color.rgb(0,132,255);
	}

	/**
	 * The +12 green ramp continues up to 252. After that, blue starts dropping (199, then 145),
	 * which moves the colour from cyan into green.
	 */
	@Override
	public int getColor21() {
		return Color.rgb(0,144,255);
	}
	@Override
	public int getColor22() {
		return Color.rgb(0,156,255);
	}
	@Override
	public int getColor23() {
		return Color.rgb(0,168,255);
	}
	@Override
	public int getColor24() {
		return Color.rgb(0,180,255);
	}

	@Override
	public int getColor25() {
		return Color.rgb(0,192,255);
	}
	@Override
	public int getColor26() {
		return Color.rgb(0,204,255);
	}
	@Override
	public int getColor27() {
		return Color.rgb(0,216,255);
	}
	@Override
	public int getColor28() {
		return Color.rgb(0,228,255);
	}

	@Override
	public int getColor29() {
		return Color.rgb(0,240,255);
	}
	@Override
	public int getColor2A() {
		return Color.rgb(0,252,255);
	}
	@Override
	public int getColor2B() {
		return Color.rgb(0,240,199);
	}
	@Override
	public int getColor2C() {
		return Color.rgb(0,232,145);
	}

	/**
	 * Red stays 0 while blue falls from 100 to 60 and green drifts between 180 and 227. From
	 * getColor39 red appears (20, 40, 90, 145) and blue drops to 20, which tips the colour into
	 * yellow-green.
	 */
	@Override
	public int getColor31() {
		return Color.rgb(0,227,100);
	}
	@Override
	public int getColor32() {
		return Color.rgb(0,225,90);
	}
	@Override
	public int getColor33() {
		return Color.rgb(0,223,90);
	}
	@Override
	public int getColor34() {
		return Color.rgb(0,212,80);
	}

	@Override
	public int getColor35() {
		return Color.rgb(0,194,80);
	}
	@Override
	public int getColor36() {
		return Color.rgb(0,194,70);

	}
	@Override
	public int getColor37() {
		return Color.rgb(0,180,70);
	}
	@Override
	public int getColor38() {
		return Color.rgb(0,180,60);
	}

	@Override
	public int getColor39() {
		return Color.rgb(20,195,50);

	}
	@Override
	public int getColor3A() {
		return Color.rgb(40,195,40);
	}
	@Override
	public int getColor3B() {
		return Color.rgb(90,223,30);
	}
	@Override
	public int getColor3C() {
		return Color.rgb(145,223,20);
	}


	/**
	 * Green starts at 255 with red near the top, giving yellows. Red then climbs to 255 while
	 * green falls to 96, passing through orange.
	 */
	@Override
	public int getColor41() {
		return Color.rgb(189,255,10);
	}

	@Override
	public int getColor42() {
		return Color.rgb(205,255,10);
	}

	@Override
	public int getColor43() {
		return Color.rgb(222,255,0);
	}

	@Override
	public int getColor44() {
		return Color.rgb(223,248,0);
	}


	@Override
	public int getColor45() {
		return Color.rgb(224,241,0);
	}

	@Override
	public int getColor46() {
		return Color.rgb(228,220,0);
	}

	@Override
	public int getColor47() {
		return Color.rgb(232,209,0);
	}

	@Override
	public int getColor48() {
		return Color.rgb(238,175,0);
	}


	@Override
	public int getColor49() {
		return Color.rgb(244,147,0);
	}

	@Override
	public int getColor4A() {
		return Color.rgb(249,122,0);
	}
	@Override
	public int getColor4B() {
		return Color.rgb(255,108,0);
	}

	@Override
	public int getColor4C() {
		return Color.rgb(255,96,0);
	}


	/**
	 * Green falls by 8 per step from 80 to 8, then to 4 and 0, ending at pure red (255,0,0).
	 */
	@Override
	public int getColor51() {
		return Color.rgb(255,80,0);
	}

	@Override
	public int getColor52() {
		return Color.rgb(255,72,0);

	}

	@Override
	public int getColor53() {
		return Color.rgb(255,64,0);
	}

	@Override
	public int getColor54() {
		return Color.rgb(255,56,0);
	}


	@Override
	public int getColor55() {
		return Color.rgb(255,48,0);
	}

	@Override
	public int getColor56() {
		return Color.rgb(255,40,0);

	}

	@Override
	public int getColor57() {
		return Color.rgb(255,32,0);
	}

	@Override
	public int getColor58() {
		return Color.rgb(255,24,0);
	}


	@Override
	public int getColor59() {
		return Color.rgb(255,16,0);
	}

	@Override
	public int getColor5A() {
		return Color.rgb(255,8,0);
	}
	@Override
	public int getColor5B() {
		return Color.rgb(255,4,0);
	}

	@Override
	public int getColor5C() {
		return Color.rgb(255,0,0);
	}

}
