/*
 * Supplies a 60-entry palette for IColorFactory that sweeps from light purple through violet,
 * blue, teal, green, yellow and orange to red. As in HotColorFactory, the getters come in
 * identical pairs, giving 30 distinct opaque colours. Each is built with Color.rgb and ordered
 * along the interface's declaration order.
 */
package com.syritia.colorfactory;

import android.graphics.Color;

public class RainbowColorFactory implements IColorFactory {
	/**
	 * Each pair shares one value; getColor11 and getColor12 both give (199,120,201). Across this
	 * run red and green fall until the colour reaches deep blue at (28,16,199).
	 */
	@Override
	public int getColor11() {
		return Color.rgb(199,120,201);
	}
	@Override
	public int getColor12() {
		return Color.rgb(199,120,201);
	}
	@Override
	public int getColor13() {
		return Color.rgb(181,106,199);
	}
	@Override
	public int getColor14() {
		return Color.rgb(181,106,199);
	}

	@Override
	public int getColor15() {
		return Color.rgb(121,50,180);
	}
	@Override
	public int getColor16() {
		return Color.rgb(121,50,180);
	}
	@Override
	public int getColor17() {
		return Color.rgb(55,37,149);
	}
	@Override
	public int getColor18() {
		return Color.rgb(55,37,149);
	}

	@Override
	public int getColor19() {
		return Color.rgb(38,26,177);
	}
	@Override
	public int getColor1A() {
		return Color.rgb(38,26,177);
	}
	@Override
	public int getColor1B() {
		return Color.rgb(28,16,199);
	}
	@Override
	public int getColor1C() {
		return Color.rgb(28,16,199);
	}

	/**
	 * These are blues with green creeping up through 17, 33, 69, 101 and 121, while blue falls
	 * from 200 to 160, shifting toward teal.
	 */
	@Override
	public int getColor21() {
		return Color.rgb(21,17,200);
	}
	@Override
	public int getColor22() {
		return Color.rgb(21,17,200);
	}
	@Override
	public int getColor23() {
		return Color.rgb(28,33,197);
	}
	@Override
	public int getColor24() {
		return Color.rgb(28,33,197);
	}

	@Override
	public int getColor25() {
		return Color.rgb(31,69,176);
	}
	@Override
	public int getColor26() {
		return Color.rgb(31,69,176);
	}
	@Override
	public int getColor27() {
		return Color.rgb(41,101,161);
	}
	@Override
	public int getColor28() {
		return Color.rgb(41,101,161);
	}

	@Override
	public int getColor29() {
		return Color.rgb(52,121,160);
	}
	@Override
	public int getColor2A() {
		return Color.rgb(52,121,160);
	}
	/**
	 * Blue drops from 116 into the 70s as green climbs from 166 to 231, giving greens that peak at
	 * (92,231,78).
	 */
	@Override
	public int getColor2B() {
		return Color.rgb(58,166,116);
	}
	@Override
	public int getColor2C() {
		return Color.rgb(58,166,116);
	}

	@Override
	public int getColor31() {
		return Color.rgb(57,183,92);
	}
	@Override
	public int getColor32() {
		return Color.rgb(57,183,92);
	}
	@Override
	public int getColor33() {
		return Color.rgb(68,207,89);
	}
	@Override
	public int getColor34() {
		return Color.rgb(68,207,89);
	}

	@Override
	public int getColor35() {
		return Color.rgb(76,225,73);
	}
	@Override
	public int getColor36() {
		return Color.rgb(76,225,73);

	}
	@Override
	public int getColor37() {
		return Color.rgb(80,225,73);
	}
	@Override
	public int getColor38() {
		return Color.rgb(80,225,73);
	}

	@Override
	public int getColor39() {
		return Color.rgb(92,231,78);

	}
	@Override
	public int getColor3A() {
		return Color.rgb(92,231,78);
	}
	/**
	 * Red now climbs through 128, 162, 223 and 235 while green stays near 232, reaching yellow at
	 * (235,235,88).
	 */
	@Override
	public int getColor3B() {
		return Color.rgb(128,232,78);
	}
	@Override
	public int getColor3C() {
		return Color.rgb(128,232,78);
	}


	@Override
	public int getColor41() {
		return Color.rgb(162,232,77);
	}

	@Override
	public int getColor42() {
		return Color.rgb(162,232,77);

	}

	@Override
	public int getColor43() {
		return Color.rgb(223,235,83);
	}

	@Override
	public int getColor44() {
		return Color.rgb(223,235,83);

	}


	@Override
	public int getColor45() {
		return Color.rgb(235,235,88);

	}

	@Override
	public int getColor46() {
		return Color.rgb(235,235,88);
	}

	/**
	 * Green falls through 221, 203, 183, 115 and 84 while red holds at 227 or above, moving
	 * through orange to red-orange.
	 */
	@Override
	public int getColor47() {
		return Color.rgb(232,221,84);
	}

	@Override
	public int getColor48() {
		return Color.rgb(232,221,84);
	}


	@Override
	public int getColor49() {
		return Color.rgb(234,203,85);
	}

	@Override
	public int getColor4A() {
		return Color.rgb(234,203,85);

	}
	@Override
	public int getColor4B() {
		return Color.rgb(231,183,83);
	}

	@Override
	public int getColor4C() {
		return Color.rgb(231,183,83);
	}


	@Override
	public int getColor51() {
		return Color.rgb(231,115,83);
	}

	@Override
	public int getColor52() {
		return Color.rgb(231,115,83);

	}

	@Override
	public int getColor53() {
		return Color.rgb(227,84,80);
	}

	@Override
	public int getColor54() {
		return Color.rgb(227,84,80);

	}


	/**
	 * These two pairs are darker reds. The last two pairs switch to brighter reds, ending at
	 * (245,24,24).
	 */
	@Override
	public int getColor55() {
		return Color.rgb(201,78,80);
	}

	@Override
	public int getColor56() {
		return Color.rgb(201,78,80);
	}

	@Override
	public int getColor57() {
		return Color.rgb(185,75,76);
	}

	@Override
	public int getColor58() {
		return Color.rgb(185,75,76);

	}


	@Override
	public int getColor59() {
		return Color.rgb(238,57,32);

	}

	@Override
	public int getColor5A() {
		return Color.rgb(238,57,32);
	}
	@Override
	public int getColor5B() {
		return Color.rgb(245,24,24);
	}

	@Override
	public int getColor5C() {
		return Color.rgb(245,24,24);

	}

}
