/*
 * Forwards the two binder callbacks about a pass entry, correct or aborted, to the wrapped
 * Protection object without any processing of its own.
 */
package com.renmeza.seal.library;

/**
 * Receives Seal's IProtection calls and hands them to the Protection's abstract methods.
 */
class IProtectionImpl extends IProtection.Stub
{
    private final Protection mProtection;

    IProtectionImpl(Protection protection)
    {
        mProtection = protection;
    }

    @Override
    public void onPassCorrect()
    {
        mProtection.onPassCorrect();
    }

    @Override
    public void onPassAborted()
    {
        mProtection.onPassAborted();
    }
}
