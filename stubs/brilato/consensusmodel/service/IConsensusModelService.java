package brilato.consensusmodel.service;

import brilato.consensusmodel.Configuration;

/**
 * Stand-in for the framework's service that holds the configuration of the selected consensus
 * model.
 */
public interface IConsensusModelService {

	Configuration getConfiguration();
}
