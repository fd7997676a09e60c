package com.syritia.colorfactory;

import android.graphics.Color;

/**
 * Supplies a 60-entry palette for IColorFactory that runs from dark red to white. The getters come
 * in identical pairs, so only 30 distinct shades appear. Red climbs first, then green, then blue,
 * passing through red, orange and yellow to white. Each value is an opaque colour int from
 * Color.rgb.
 */
public class HotColorFactory implements IColorFactory {

	/**
	 * The first and second getter of each pair return the same colour; getColor11 and getColor12
	 * both give (64,0,0). Changing only one of them breaks the pairing.
	 */
	@Override
	public int getColor11() {
		return Color.rgb(64,0,0);
	}
	@Override
	public int getColor12() {
		return Color.rgb(64,0,0);
	}
	@Override
	public int getColor13() {
		return Color.rgb(85,0,0);
	}
	@Override
	public int getColor14() {
		return Color.rgb(85,0,0);
	}

	/**
	 * Red grows by about 21 per pair in this run: 64, 85, 106, 128, 149, then 181.
	 */
	@Override
	public int getColor15() {
		return Color.rgb(106,0,0);
	}
	@Override
	public int getColor16() {
		return Color.rgb(106,0,0);
	}
	@Override
	public int getColor17() {
		return Color.rgb(128,0,0);
	}
	@Override
	public int getColor18() {
		return Color.rgb(128,0,0);
	}

	@Override
	public int getColor19() {
		return Color.rgb(149,0,0);
	}
	@Override
	public int getColor1A() {
		return Color.rgb(149,0,0);
	}
	@Override
	public int getColor1B() {
		return Color.rgb(181,0,0);
	}
	@Override
	public int getColor1C() {
		return Color.rgb(181,0,0);
	}

	/**
	 * Red alone keeps climbing through 191, 212, 234 and 244, and reaches 255 at getColor29.
	 */
	@Override
	public int getColor21() {
		return Color.rgb(191,0,0);
	}
	@Override
	public int getColor22() {
		return Color.rgb(191,0,0);
	}
	@Override
	public int getColor23() {
		return Color.rgb(212,0,0);
	}
	@Override
	public int getColor24() {
		return Color.rgb(212,0,0);
	}

	@Override
	public int getColor25() {
		return Color.rgb(234,0,0);
	}
	@Override
	public int getColor26() {
		return Color.rgb(234,0,0);
	}
	@Override
	public int getColor27() {
		return Color.rgb(244,0,0);
	}
	@Override
	public int getColor28() {
		return Color.rgb(244,0,0);
	}

	@Override
	public int getColor29() {
		return Color.rgb(255,0,0);
	}
	@Override
	public int getColor2A() {
		return Color.rgb(255,0,0);
	}
	/**
	 * With red held at 255, green climbs 21, 42, 50, 74, 96, 117, 149, 181, 202, 223 and 244,
	 * moving from red through orange to yellow.
	 */
	@Override
	public int getColor2B() {
		return Color.rgb(255,21,0);
	}
	@Override
	public int getColor2C() {
		return Color.rgb(255,21,0);
	}

	@Override
	public int getColor31() {
		return Color.rgb(255,42,0);
	}
	@Override
	public int getColor32() {
		return Color.rgb(255,42,0);
	}
	@Override
	public int getColor33() {
		return Color.rgb(255,50,0);
	}
	@Override
	public int getColor34() {
		return Color.rgb(255,50,0);
	}

	@Override
	public int getColor35() {
		return Color.rgb(255,74,0);
	}
	@Override
	public int getColor36() {
		return Color.rgb(255,74,0);

	}
	@Override
	public int getColor37() {
		return Color.rgb(255,96,0);
	}
	@Override
	public int getColor38() {
		return Color.rgb(255,96,0);
	}

	@Override
	public int getColor39() {
		return Color.rgb(255,117,0);

	}
	@Override
	public int getColor3A() {
		return Color.rgb(255,117,0);
	}
	@Override
	public int getColor3B() {
		return Color.rgb(255,149,0);
	}
	@Override
	public int getColor3C() {
		return Color.rgb(255,149,0);
	}


	@Override
	public int getColor41() {
		return Color.rgb(255,181,0);
	}

	@Override
	public int getColor42() {
		return Color.rgb(255,181,0);

	}

	@Override
	public int getColor43() {
		return Color.rgb(255,202,0);
	}

	@Override
	public int getColor44() {
		return Color.rgb(255,202,0);

	}


	@Override
	public int getColor45() {
		return Color.rgb(255,223,0);

	}

	@Override
	public int getColor46() {
		return Color.rgb(255,223,0);
	}

	@Override
	public int getColor47() {
		return Color.rgb(255,244,0);
	}

	@Override
	public int getColor48() {
		return Color.rgb(255,244,0);
	}


	/**
	 * Red and green now both stay at 255 while blue rises 32, 64, 96, 111, 143, 191, 207 and 255,
	 * fading from yellow to white.
	 */
	@Override
	public int getColor49() {
		return Color.rgb(255,255,32);
	}

	@Override
	public int getColor4A() {
		return Color.rgb(255,255,32);

	}
	@Override
	public int getColor4B() {
		return Color.rgb(255,255,64);
	}

	@Override
	public int getColor4C() {
		return Color.rgb(255,255,64);
	}


	@Override
	public int getColor51() {
		return Color.rgb(255,255,96);
	}

	@Override
	public int getColor52() {
		return Color.rgb(255,255,96);

	}

	@Override
	public int getColor53() {
		return Color.rgb(255,255,111);
	}

	@Override
	public int getColor54() {
		return Color.rgb(255,255,111);

	}


	@Override
	public int getColor55() {
		return Color.rgb(255,255,143);
	}

	@Override
	public int getColor56() {
		return Color.rgb(255,255,143);
	}

	@Override
	public int getColor57() {
		return Color.rgb(255,255,191);
	}

	@Override
	public int getColor58() {
		return Color.rgb(255,255,191);

	}


	@Override
	public int getColor59() {
		return Color.rgb(255,255,207);

	}

	@Override
	public int getColor5A() {
		return Color.rgb(255,255,207);
	}
	@Override
	public int getColor5B() {
		return Color.rgb(255,255,255);
	}

	@Override
	public int getColor5C() {
		return Color.rgb(255,255,255);

	}

}
