package com.renmeza.seallibrary.backend;

parcelable MutableAppInfos;
