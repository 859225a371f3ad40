// STAND-IN (stubs/): a simulated board and its driver, in place of the maker's boards and drivers, which can't be had.
import standin.SimulatedBoard;

/**
 * STAND-IN for the maker's two-port network analyser board and its driver: a simulated board (see
 * {@link SimulatedBoard}) giving S11, S12, S21 and S22 at each sweep, from 1 MHz to 1 GHz.
 */
public class SimulatedTwoPortBoard extends SimulatedBoard {
	/**
	 * Makes the simulated two-port board.
	 */
	public SimulatedTwoPortBoard() {
		super(2, 1000000L, 1000000000L);
	}
}
