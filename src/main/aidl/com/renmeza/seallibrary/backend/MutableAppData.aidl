package com.renmeza.seallibrary.backend;

parcelable MutableAppData;
