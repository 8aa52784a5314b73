/*
 * Declares EcnAssessOp, a class with no fields, methods or constructors.
 */
package kd.mmc.pdm.formplugin.ECNEss;

public class EcnAssessOp
{
}
