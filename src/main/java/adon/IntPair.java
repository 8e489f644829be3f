package adon;

/**
 * 정수 2개를 가진 구조
 *
 */
public final class IntPair {

	/**
	 * 첫번째 정수.
	 */
	public int first = 0;
	/**
	 * 두번째 정수.
	 */
	public int second = 0;
}
