package com.renmeza.seal.library;

parcelable PluginParcelable;
