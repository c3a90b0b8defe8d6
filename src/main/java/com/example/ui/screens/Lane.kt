package com.example.ui.screens

// A lane and the cars on it
data class Lane(
    val index: Int,
    val type: LaneType,
    val cars: List<Car>
)
