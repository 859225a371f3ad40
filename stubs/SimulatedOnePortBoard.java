// STAND-IN (stubs/): a simulated board and its driver, in place of the maker's boards and drivers, which can't be had.
import standin.SimulatedBoard;

/**
 * STAND-IN for the maker's one-port network analyser board and its driver: a simulated board (see
 * {@link SimulatedBoard}) giving one parameter per sweep, S21 in transmission mode and S11 in reflection mode,
 * from 1 MHz to 500 MHz.
 */
public class SimulatedOnePortBoard extends SimulatedBoard {
	/**
	 * Makes the simulated one-port board.
	 */
	public SimulatedOnePortBoard() {
		super(1, 1000000L, 500000000L);
	}
}
