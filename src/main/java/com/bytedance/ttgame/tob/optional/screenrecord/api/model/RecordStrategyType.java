package com.bytedance.ttgame.tob.optional.screenrecord.api.model;

/**
 * Which recording the game allows: auto (the game starts and stops it) or free (the player uses
 * the record bubble). No strategy is expressed as null.
 */
public enum RecordStrategyType {
    AutoRecord,
    FreeRecord
}
