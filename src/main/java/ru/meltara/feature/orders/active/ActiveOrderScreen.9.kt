package ru.meltara.feature.orders.active
