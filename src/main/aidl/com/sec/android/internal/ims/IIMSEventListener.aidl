package com.sec.android.internal.ims;

interface IIMSEventListener {
}
