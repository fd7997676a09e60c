/*
 * Declares the 60 getters that each colour palette implements, each returning one packed colour
 * int. DefaultColorFactory, HotColorFactory and RainbowColorFactory fill them in, and their values
 * follow this declaration order as a ramp from first getter to last.
 */
package com.syritia.colorfactory;

public interface IColorFactory {
	/**
	 * There are twelve getters for each leading digit from 1 to 5. Adding or removing one here
	 * forces the same change in every implementing class.
	 */
	public int getColor11();
	public int getColor12();
	public int getColor13();
	public int getColor14();
	public int getColor15();
	public int getColor16();
	public int getColor17();
	public int getColor18();
	public int getColor19();
	public int getColor1A();
	public int getColor1B();
	public int getColor1C();
	public int getColor21();
	public int getColor22();
	public int getColor23();
	public int getColor24();
	public int getColor25();
	public int getColor26();
	public int getColor27();
	public int getColor28();
	public int getColor29();
	public int getColor2A();
	public int getColor2B();
	public int getColor2C();
	public int getColor31();
	public int getColor32();
	public int getColor33();
	public int getColor34();
	public int getColor35();
	public int getColor36();
	public int getColor37();
	public int getColor38();
	public int getColor39();
	public int getColor3A();
	public int getColor3B();
	public int getColor3C();
	public int getColor41();
	public int getColor42();
	public int getColor43();
	public int getColor44();
	public int getColor45();
	public int getColor46();
	public int getColor47();
	public int getColor48();
	public int getColor49();
	public int getColor4A();
	public int getColor4B();
	public int getColor4C();
	public int getColor51();
	public int getColor52();
	public int getColor53();
	public int getColor54();
	public int getColor55();
	public int getColor56();
	public int getColor57();
	public int getColor58();
	public int getColor59();
	public int getColor5A();
	public int getColor5B();
	public int getColor5C();
}
