package com.example.ui.screens

// Lane type
enum class LaneType {
    /**
     * Only two lane kinds exist; an exhaustive when over LaneType covers both.
     */
    GRASS, ROAD
}
