/*
 * Eight move directions or positions, declared as a plain enum.
 */
package hu.evmetia.enums;

public enum Move {

	UP, DOWN, TOP, BOTTOM, LEFT, RIGHT, FIRST, LAST;

}
