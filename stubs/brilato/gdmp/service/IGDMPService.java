package brilato.gdmp.service;

import brilato.gdmp.GDMP;

/**
 * Stand-in for the framework's service that holds the selected problem.
 */
public interface IGDMPService {

	/**
	 * @return the selected problem, null when none is selected
	 */
	GDMP getSelection();
}
