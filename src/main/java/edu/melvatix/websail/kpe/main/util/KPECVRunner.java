package edu.melvatix.websail.kpe.main.util;

import edu.melvatix.websail.el.main.experiment.wikipedia.CVRunner;

/**
 * Cross-validation of the key-phrase classifier over fold bucks: fold i trains on every fold buck
 * but the i-th and tests on the i-th. This is the leave-one-out run of CVRunner, which it
 * inherits (runCV); the training pipeline is built on the common pipeline and the testing one on
 * the training one, so a model handed on through an environment key stays within its fold.
 */
public class KPECVRunner extends CVRunner {
}
