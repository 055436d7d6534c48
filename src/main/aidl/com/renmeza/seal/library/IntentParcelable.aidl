package com.renmeza.seal.library;

parcelable IntentParcelable;
